/*
 * Watches edits in the Cocos2dx edit box and replays them to the GL surface view as insertText and
 * deleteBackward calls. beforeTextChanged saves the text before each edit. afterTextChanged first
 * strips disallowed characters for restricted text types, then compares lengths to find how much
 * was inserted or removed at mCurIndex. In full-screen IME mode this per-edit path is skipped, and
 * onEditorAction sends the whole text with setEdittext instead. setCurIndex must keep mCurIndex in
 * step with the caret, because inserted text is read from that position.
 */
package joy.cocos2dx.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class Cocos2dxTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    

	// ===========================================================
	// Constants
	// ===========================================================
    
	private static final String TAG = Cocos2dxTextInputWraper.class.getSimpleName();


	// ===========================================================
	// Fields
	// ===========================================================
    
	private final Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

	/**
	 * Text as it was before the current edit; afterTextChanged compares against it and needs it
	 * non-null, so beforeTextChanged must have run first.
	 */
	private String mText;
    private String mOriginText;
    /**
     * Caret position used to cut inserted text out of the edited string.
     */
    private int mCurIndex;
    // set while the filter itself edits the text
    private boolean mFiltering = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Cocos2dxTextInputWraper(final Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
		this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
	}
	
	private boolean isFullScreenEdit () {
        TextView textField = this.mCocos2dxGLSurfaceView.getCocos2dxEditText();
        InputMethodManager imm = (InputMethodManager)textField.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isFullscreenMode();
	}

	public void setOriginText(final String pOriginText) {
		this.mOriginText = pOriginText;
	}

	@Override
	public void afterTextChanged(final Editable s) {
        // s.delete below fires these watcher callbacks again; mFiltering makes the nested calls
        // return at once, so only the outer call reports the change.
        if(mFiltering || isFullScreenEdit()) {
                return;
        }
        //here filter input text
        boolean needFilter = false;
        String filter = "";
        if (mCocos2dxGLSurfaceView.getCocos2dxEditText().getTextType() == Cocos2dxEditText.TEXTTYPE_UNTEXT) {    //数字字母下划线
                filter = "_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
                needFilter = true;
        } else if (mCocos2dxGLSurfaceView.getCocos2dxEditText().getTextType() == Cocos2dxEditText.TEXTTYPE_PWDTEXT) {  //密码
                filter = "!\"#$%&`()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_'abcdefghijklmnopqrstuvwxyz{|}~";
                needFilter = true;
        }
        if(needFilter && s.length () > 0) {
        	mFiltering = true;
	        // Deleting from the end keeps the lower indexes valid while characters are removed.
	        for(int i = s.length()-1; i >= 0; --i) {
	                String c = String.valueOf(s.charAt(i));
	                if(!filter.contains(c)) {
	                        s.delete(i, i+1);
	                }
	        }
	        mFiltering = false;
        }
		// A positive difference means characters were inserted: mText "ab" and s "abc" give 1, so
		// one character is read from mCurIndex and passed on. A difference of -2 calls
		// deleteBackward twice and moves mCurIndex back by up to 2, never below 0. A replacement
		// of equal length gives 0 and reports nothing.
		final int nModified = s.length() - mText.length();
		if (nModified > 0) {
			final String insertText = s.subSequence(mCurIndex, mCurIndex + nModified).toString();
			this.mCocos2dxGLSurfaceView.insertText(insertText);
			mCurIndex += nModified;
		} else {
			for (int i = nModified; i < 0; ++i) {
				this.mCocos2dxGLSurfaceView.deleteBackward();
				if (mCurIndex > 0) {
					mCurIndex--;
				}
			}
		}

		this.mText = s.toString();
	}

	@Override
	public void beforeTextChanged(final CharSequence pCharSequence, final int start, final int count,
			final int after) {
            // Skipped during filtering so the filter's own deletions do not overwrite the pre-edit
            // text.
            if(!mFiltering ){
		this.mText = pCharSequence.toString();
            }
	}

	@Override
	public void onTextChanged(final CharSequence pCharSequence, final int start, final int before, final int count) {
		/* Do nothing. */
	}

	@Override
	public boolean onEditorAction(TextView pTextView, int pActionID, KeyEvent pKeyEvent) {
		// In full-screen mode the per-edit sync is skipped, so the final text is pushed here all
		// at once.
		if (this.mCocos2dxGLSurfaceView.getCocos2dxEditText() == pTextView && isFullScreenEdit()) {
            String text = pTextView.getText().toString();
            this.mCocos2dxGLSurfaceView.setEdittext(text);
            mOriginText = text;
		}
		
		if (pActionID == EditorInfo.IME_ACTION_DONE) {
			this.mCocos2dxGLSurfaceView.requestFocus();
			this.mCocos2dxGLSurfaceView.clickDone();
		}else if (pActionID == EditorInfo.IME_NULL){
			this.mCocos2dxGLSurfaceView.clickedEnter();
		}
		// Returning false leaves the default editor action handling in place.
		return false;
	}
	
	public void setCurIndex(int index) {
		mCurIndex = index;
	}
}
