/*
 * Transparent EditText that the Cocos2dx surface uses for keyboard text entry. The single-argument
 * constructor hides the cursor and background and starts with no input type; the other
 * constructors leave the EditText defaults. setMaxLength installs a filter that counts length in
 * GB2312 bytes. setTextType only records the keyboard type, and toPassword applies it together
 * with the password flag through updateInputType. The back key and every other key are consumed
 * here, and back hands focus to the GL surface view, which must be set first.
 */
package joy.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import joy.sdk.MPasswordTransformationMethod;

/**
 * Wrapper of EditText
 */
@SuppressLint("NewApi")
public class Cocos2dxEditText extends EditText{
	
	// ===========================================================
	// Constants
	// ===========================================================
	public static final int TEXTTYPE_NORMAL = 0;
	/**
	 * TEXTTYPE_UNTEXT and TEXTTYPE_PWDTEXT are checked by Cocos2dxTextInputWraper to choose which
	 * characters survive; only TEXTTYPE_NUMBER changes the keyboard class.
	 */
	public static final int TEXTTYPE_NUMBER = 1;
	public static final int TEXTTYPE_UNTEXT = 2;
	public static final int TEXTTYPE_PWDTEXT = 3;
	
	// ===========================================================
	// Fields
	// ===========================================================
	private int nKeyBoardType = TEXTTYPE_NORMAL;
	private boolean bPassword = false;
	private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
	/**
	 * Byte limit read by the filter each time it runs, so updating it changes the limit without
	 * installing a new filter.
	 */
	public int nLength = 0;
	// ===========================================================
	// Constructors
	// ===========================================================

    public Cocos2dxEditText(final Context pContext) {
        super(pContext);
        this.setCursorVisible(false);
        getBackground().setAlpha( 0 );
        this.setInputType( InputType.TYPE_NULL );
        this.setSingleLine(true);
        this.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    public Cocos2dxEditText(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public Cocos2dxEditText(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
    }

    @Override  
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {  
        if (KeyEvent.KEYCODE_BACK == keyCode) {  
            if (event.getAction() == KeyEvent.ACTION_UP) {  
            }  
        }  
        return super.onKeyPreIme(keyCode, event);  
    }

    public void setCocos2dxGLSurfaceView(final Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
        this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
    }
	/**
	 * Always returns true, so every key that reaches here counts as handled, after EditText has
	 * processed it. On back, mCocos2dxGLSurfaceView must already be set, or this throws
	 * NullPointerException.
	 */
	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		super.onKeyDown(pKeyCode, pKeyEvent);
		if (pKeyCode == KeyEvent.KEYCODE_BACK)
		{
			this.mCocos2dxGLSurfaceView.requestFocus();
		}
		
		return true;
	}
	// ===========================================================
	// Methods
	// ===========================================================
	public void changeCursorPos(int pos) {
		setSelection(pos);
	}
	public void setMaxLength(int length) {
		nLength = length;
		// Returning source unchanged accepts the input, and returning "" rejects it whole without
		// truncating. For example, with nLength 10 and dest "abcd" (4 bytes), pasting four Chinese
		// characters (8 bytes) gives 12 > 10, so nothing is inserted.
		InputFilter[] filters = {new InputFilter()
		{
			// Limits the text to nLength bytes in GB2312
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) 
			{
				try {
					// Length is counted in GB2312 bytes: ASCII takes one byte and a Chinese
					// character two, so a limit of 10 fits 5 Chinese characters. nLength is read
					// when the filter runs; dest still holds the range being replaced, so it is
					// not counted.
					int dlen = dest.toString().getBytes("GB2312").length
							- dest.subSequence(dstart, dend).toString().getBytes("GB2312").length;
					int slen = source.toString().getBytes("GB2312").length;
					
					if ((dlen + slen) > nLength) {
						source = "";
					}
					else if (source.length() < 1 && dend-dstart >= 1)
					{
						// A deletion removes the whole range.
						source = "";
					}
					else 
					{
						Log.d("JoySDK", "zhz: source length = " + source.length());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If GB2312 is unavailable, every input is rejected.
					source = "";
				}

				return source;
			}
			
		}};
		
		setFilters(filters);
	}
	
	/**
	 * Takes effect only at the next toPassword call, which calls updateInputType.
	 */
	public void setTextType(int type) {
		nKeyBoardType = type;
	}
	
	public int getTextType()
	{
		return nKeyBoardType;
	}
	
	/**
	 * Only type 1 turns on password mode; any other value turns it off.
	 */
	public void toPassword(int type) {
		bPassword = type == 1;
		updateInputType();
	}
	
	/**
	 * Combines the number-or-text class with the password variation. The password transformation
	 * method is set only when the password flag is on.
	 */
	private void updateInputType() {
		int iInputType = InputType.TYPE_CLASS_TEXT; 
		if (nKeyBoardType == TEXTTYPE_NUMBER) {
			iInputType = InputType.TYPE_CLASS_NUMBER;
		}
		
		if (bPassword) {
			this.setInputType(iInputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			this.setTransformationMethod(MPasswordTransformationMethod.getInstance());
		}
		else {
			this.setInputType(iInputType);
		}

		// IME_ACTION_DONE is what Cocos2dxTextInputWraper.onEditorAction answers with clickDone.
		this.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		return ;
	}
}
