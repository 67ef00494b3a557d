/*
 * Copies each touch, key, text and lifecycle call into final values and hands it to the renderer
 * through queueEvent; setCocos2dxRenderer must come first, since every queued Runnable calls
 * mRenderer.
 */
package joy.cocos2dx.lib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Stand-in for the engine's GL view of the Joy overlay (not rebuilt). It hands touches, the back
 * and menu keys, pause and resume, and the text of its Cocos2dxEditText to JoyCocos2dxRenderer on
 * the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private JoyCocos2dxRenderer mRenderer;
    private Cocos2dxEditText mEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public void setCocos2dxRenderer(JoyCocos2dxRenderer renderer) {
        mRenderer = renderer;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        renderer.setScreenWidthAndHeight(dm.widthPixels, dm.heightPixels);
        setRenderer(renderer);
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mEditText = editText;
        Cocos2dxTextInputWraper wraper = new Cocos2dxTextInputWraper(this);
        editText.setCocos2dxGLSurfaceView(this);
        editText.addTextChangedListener(wraper);
        editText.setOnEditorActionListener(wraper);
    }

    public Cocos2dxEditText getCocos2dxEditText() {
        return mEditText;
    }

    @Override
    public void onPause() {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleOnPause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleOnResume();
            }
        });
    }

    public void insertText(final String text) {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleInsertText(text);
            }
        });
    }

    public void deleteBackward() {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleDeleteBackward();
            }
        });
    }

    /**
     * Replaces the engine's text with the whole text of a full-screen edit.
     */
    public void setEdittext(final String text) {
        queueEvent(new Runnable() {
            public void run() {
                String old = mRenderer.getContentText();
                for (int i = old == null ? 0 : old.length(); i > 0; i--) {
                    mRenderer.handleDeleteBackward();
                }
                mRenderer.handleInsertText(text);
            }
        });
    }

    public void clickDone() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void clickedEnter() {
        insertText("\n");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int count = event.getPointerCount();
        final int[] ids = new int[count];
        final float[] xs = new float[count];
        final float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        final int index = event.getActionIndex();
        final int action = event.getActionMasked();
        queueEvent(new Runnable() {
            public void run() {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mRenderer.handleActionDown(ids[index], xs[index], ys[index]);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        mRenderer.handleActionUp(ids[index], xs[index], ys[index]);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mRenderer.handleActionMove(ids, xs, ys);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mRenderer.handleActionCancel(ids, xs, ys);
                        break;
                }
            }
        });
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleKeyDown(keyCode);
            }
        });
        return true;
    }
}
