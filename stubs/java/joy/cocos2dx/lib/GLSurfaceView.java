package joy.cocos2dx.lib;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the engine's GL view (not rebuilt). It has no EGL: a GL thread of its own runs the
 * queued events in order and calls the renderer with null GL objects. The surface exists while the
 * view is attached to a window; frames are drawn only on request and not while paused.
 */
public class GLSurfaceView extends SurfaceView {

    public static final int RENDERMODE_WHEN_DIRTY = 0;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void update(boolean renderAfter);
    }

    private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();
    private Renderer mRenderer;
    private boolean mHasSurface;
    private boolean mPaused;

    public GLSurfaceView(Context context) {
        super(context);
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
    }

    public void setRenderMode(int renderMode) {
    }

    /**
     * Each call starts one more GL thread taking from the same queue; Android's GLSurfaceView
     * throws IllegalStateException on a second setRenderer.
     */
    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        Thread glThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        mEvents.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        Log.e("GLThread", "event failed", e);
                    }
                }
            }
        }, "GLThread");
        glThread.setDaemon(true);
        glThread.start();
    }

    public void queueEvent(Runnable r) {
        mEvents.add(r);
    }

    public void requestRender() {
        queueEvent(new Runnable() {
            public void run() {
                if (mHasSurface && !mPaused) {
                    mRenderer.onDrawFrame(null);
                }
            }
        });
    }

    public void requestUpdate() {
        queueEvent(new Runnable() {
            public void run() {
                if (mHasSurface && !mPaused) {
                    mRenderer.update(true);
                    mRenderer.onDrawFrame(null);
                }
            }
        });
    }

    public void onPause() {
        queueEvent(new Runnable() {
            public void run() {
                mPaused = true;
            }
        });
    }

    public void onResume() {
        queueEvent(new Runnable() {
            public void run() {
                mPaused = false;
            }
        });
        requestRender();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        queueEvent(new Runnable() {
            public void run() {
                mHasSurface = true;
                mRenderer.onSurfaceCreated(null, null);
            }
        });
        requestRender();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.onSurfaceChanged(null, w, h);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The GL thread keeps running after detach and only marks the surface gone; Android's
        // GLSurfaceView stops its GL thread here.
        queueEvent(new Runnable() {
            public void run() {
                mHasSurface = false;
            }
        });
        super.onDetachedFromWindow();
    }
}
