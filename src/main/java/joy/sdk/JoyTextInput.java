/*
 * Creates an Android EditText (a JoyEditText) and lays it over the given activity's window,
 * positioned by margins so that its text lands at a caller-supplied point. The constructor wires
 * touch, focus, key and one-shot layout listeners. updatePosition turns the stored point into
 * margins once the view has a real height, and both the layout listener and the focus listener
 * call it. The remaining methods set the input type, font, colour, size, hint, visibility and a
 * length limit counted in GB2312 bytes. The font setters share the stored face and style.
 */
package joy.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi")
public class JoyTextInput {

    Context context;
    /*Basically Edittext of android */
    EditText ex;
    private int myMaxlength;
	FrameLayout.LayoutParams textParams;
	private int myHeight = 0;
	/**
	 * Starts far off screen, so the editor stays out of sight until setPosition supplies a real
	 * point.
	 */
	private int xPos = -1000, yPos = -1000;
	
	public final static int FONT_STYLE_BOLD        = 0;
	public final static int FONT_STYLE_BOLD_ITALIC = 1;
	public final static int FONT_STYLE_ITALIC      = 2;
	public final static int FONT_STYLE_NORMAL      = 3;
	/**
	 * Overwritten by the constructor's resumeNormalFont call, so a new editor starts in the normal
	 * style.
	 */
	private int currFontStyle = FONT_STYLE_BOLD;
	
	public final static int FONT_FACE_DEFAULT = 0;
	public final static int FONT_FACE_DEFAULT_BOLD = 1;
	public final static int FONT_FACE_MONOSPACE = 2;
	public final static int FONT_FACE_SANS_SERIF = 3;
	public final static int FONT_FACE_SERIF = 4;
	private int currFontTypeface = FONT_FACE_DEFAULT;

    /**
     * The context must be an Activity, because it is cast to one below to reach the window. The
     * layout argument is not used; the view goes into the window's content instead.
     */
    public JoyTextInput(Context context, FrameLayout layout ) {
    	this.context = context;
		textParams = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.WRAP_CONTENT,
		        FrameLayout.LayoutParams.WRAP_CONTENT
		    );
		textParams.gravity = Gravity.LEFT;
		textParams.gravity = Gravity.TOP;
        ex = new JoyEditText(context);
        ex.setFocusableInTouchMode(true);
        ex.setFocusable(true);
        ex.setLongClickable(false);
        ex.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Swallows a second tap on the same view within 300 ms
        ex.setOnTouchListener(new View.OnTouchListener() {
        	long lastTouch;
        	View lastView;
        	{
        		lastTouch = 0; 
        		lastView = null;
        	}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
                {
					long curTime = System.currentTimeMillis();
					if(lastView == v && (curTime - lastTouch) < 300)
                    {
						return true;
                    }
					lastTouch = curTime;
					lastView = v;
					
                }
				return false;
			}
		});
        ex.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	InputMethodManager imm;
        	{
        		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        	};
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The view has not been measured yet, so this retries positioning when focus
				// changes.
				if(myHeight <= 0)
				{					
					updatePosition();
				}
				if(hasFocus)
				{					
					// Hides the soft keyboard whenever the field gains focus.
					imm.hideSoftInputFromWindow(ex.getWindowToken(), 0);
				}
			}
		});
        ex.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bRet = true;
				switch(keyCode)
				{
				// Back is consumed (true is returned) and nothing else happens.
				case KeyEvent.KEYCODE_BACK:
				{
					break;
				}
				case KeyEvent.KEYCODE_ENTER:
				{
					ex.clearFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ex.getWindowToken(), 0);
					break;
				}
				// All other keys return false, so the EditText handles them normally.
				default:
				{
					bRet = false;
				}
				}
				return bRet;
			}
		});
        ex.getViewTreeObserver().addOnGlobalLayoutListener(
        	new ViewTreeObserver.OnGlobalLayoutListener(){

        	@Override
        	public void onGlobalLayout() {
        		Log.e("TEXTTEST","Enter on global layout listener...");
        		int height = ex.getHeight();
        		// Height is 0 until the first real layout. The listener removes itself only after
        		// that, so positioning from here runs once.
        		if(height > 0)
        		{
        			@SuppressWarnings("deprecation")
    				ViewTreeObserver obs = ex.getViewTreeObserver();    		
        			obs.removeGlobalOnLayoutListener(this);
        			Log.e("TEXTTEST","On global layout listener... height = " + height);
        			updatePosition();
        		}
        	}
        }
        );
        // Adds the view on top of the existing content, sharing textParams; later changes to
        // textParams take effect on requestLayout.
        Activity activity = (Activity) context;	               
        activity.getWindow().addContentView(ex, textParams);
        resumeNormalFont();
    }

    /**
     * Treats (xPos, yPos) as the point where the text's left edge and bottom sit, and does nothing
     * until the view has a height. Example: height 60, text size 20, top and bottom padding 10
     * each gives otherPadding 20 and topMargin yPos - 40. With left padding 8 and xPos 100,
     * leftMargin is 92.
     */
    public void updatePosition()
    { 
    	myHeight = ex.getHeight();
    	if( myHeight > 0)
    	{
    		float fontHeight = ex.getTextSize();
    		int topPadding = ex.getPaddingTop();   
    		int bottomPadding = ex.getPaddingBottom();
    		// Height left over after the text and padding; half of it is taken as space below the
    		// text.
    		int otherPadding = (int) (myHeight - fontHeight - topPadding - bottomPadding);
    		int leftPadding = ex.getPaddingLeft();
    		textParams.leftMargin = xPos - leftPadding;
    		textParams.topMargin = (int) (yPos - fontHeight - topPadding - otherPadding / 2);
    		// Needed because the margins were changed on the shared params object; without it the
    		// view keeps its old place.
    		ex.requestLayout();
    		Log.e("TEXTTEST","Set editor position x = " + xPos + "    y = " + yPos);
    	}
    	
    }     
    
    public void toPassword() {
        ex.setInputType( InputType.TYPE_CLASS_TEXT 
                | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        ex.setTransformationMethod( MPasswordTransformationMethod.getInstance() );
        ex.setImeOptions( EditorInfo.IME_ACTION_DONE );
    }

    public boolean isPassword() {
        return false;
    }

    public void toNumber() {
        ex.setInputType( InputType.TYPE_CLASS_NUMBER );
        ex.setImeOptions( EditorInfo.IME_ACTION_DONE );
    }

    /**
     * Compares the whole input type, so a numeric type carrying extra flags returns false.
     */
    public boolean isNumber() {
        if( ex.getInputType() == InputType.TYPE_CLASS_NUMBER ) {
            return true;
        }
        return false;
    }
    
    public void toNormal() {
        ex.setInputType( InputType.TYPE_CLASS_TEXT );
        ex.setImeOptions( EditorInfo.IME_ACTION_DONE );
    }

    public boolean isNormal() {
        if( ex.getInputType() == InputType.TYPE_CLASS_TEXT ) {
            return true;
        }
        return false;
    }
    /**
     * Sets the face and style together and records both, so later setFontStyle calls use the
     * default face.
     */
    public void resumeNormalFont(){
    	currFontStyle = FONT_STYLE_NORMAL;
		currFontTypeface = FONT_FACE_DEFAULT;
		ex.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }
    /**
     * An unknown face value returns null.
     */
    private Typeface getCurrFontFace()
    {
    	Typeface typeface = null;
    	switch(currFontTypeface){
    		case FONT_FACE_DEFAULT:
    			typeface = Typeface.DEFAULT;
    			break;
    		case FONT_FACE_DEFAULT_BOLD:
    			typeface = Typeface.DEFAULT_BOLD;
    			break;
    		case FONT_FACE_MONOSPACE:
    			typeface = Typeface.MONOSPACE;
    			break;
    		case FONT_FACE_SANS_SERIF:
    			typeface = Typeface.SANS_SERIF;
    			break;
    		case FONT_FACE_SERIF:
    			typeface = Typeface.SERIF;
    			break;
    		default:
    			break;
    	}
    	return typeface;
    }
    /**
     * Combines the requested style with the stored face. Unknown style values are stored but leave
     * the typeface unchanged.
     */
    public void setFontStyle(int style){
    	
    	currFontStyle = style;
    	Typeface currTypeface = getCurrFontFace();
    	switch(currFontStyle){
    		case FONT_STYLE_BOLD:
    			ex.setTypeface(currTypeface, Typeface.BOLD);
    			break;
    		case FONT_STYLE_BOLD_ITALIC:
    			ex.setTypeface(currTypeface, Typeface.BOLD_ITALIC);
    			break;
    		case FONT_STYLE_ITALIC:
    			ex.setTypeface(currTypeface, Typeface.ITALIC);
    			break;
    		case FONT_STYLE_NORMAL:
    			ex.setTypeface(currTypeface, Typeface.NORMAL);
    			break;
    		default:
    			break;
    	}
    }
    /**
     * Applies the face alone without the stored style. Call setFontStyle afterwards to combine
     * them.
     */
    public void setFontTypeface(int type){
    	currFontTypeface = type;
    	switch(currFontTypeface){
    		case FONT_FACE_DEFAULT:
    			ex.setTypeface(Typeface.DEFAULT);
    			break;
    		case FONT_FACE_DEFAULT_BOLD:
    			ex.setTypeface(Typeface.DEFAULT_BOLD);
    			break;
    		case FONT_FACE_MONOSPACE:
    			ex.setTypeface(Typeface.MONOSPACE);
    			break;
    		case FONT_FACE_SANS_SERIF:
    			ex.setTypeface(Typeface.SANS_SERIF);
    			break;
    		case FONT_FACE_SERIF:
    			ex.setTypeface(Typeface.SERIF);
    			break;
    		default:
    			break;
    	}
    }
    public void setTransparent() {
        ex.setBackgroundColor( Color.TRANSPARENT );
    }
    
    public void setTextColor(int color) {
        ex.setTextColor( color );
    }
    
    public void setPosition( int x, int y ) {
    	xPos = x;
    	yPos = y;
    	updatePosition();
    }

	/**
	 * Changes the shared params object, so requestLayout is needed to apply it. The stored
	 * position is not recomputed; call setPosition after the height changes.
	 */
	public void setSize( int width, int height ) {
	    textParams.width = width;
	    textParams.height = height;
        ex.requestLayout();
	}

    public void setText(String text) {
        ex.setText(text);
    }
    
    public String getText() {
        return ex.getText().toString();
    }

    public void setTextHint(String textHint) {
        ex.setHint(textHint);
    }
    
    public String getTextHint() {
    	return (String)ex.getHint();

    }

    public void setTextChangeListener(TextWatcher watcher) {
        ex.addTextChangedListener(watcher);
    }
    
    /**
     * Replaces the listener set in the constructor, so focus no longer hides the keyboard or
     * retries positioning.
     */
    public void setFocusChangeListener(View.OnFocusChangeListener listener) {
    	ex.setOnFocusChangeListener(listener);
    }
    
    public void removeFocus() {
        ex.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ex.getWindowToken(), 0);
    }
    
    /**
     * Each call puts one more filter in front of the existing ones. Every filter reads
     * myMaxlength, so all of them enforce the latest value.
     */
    public void setMaxLength( int maxlength ) {

        myMaxlength = maxlength;
        InputFilter[] filters = new InputFilter[ex.getFilters().length + 1 ];

        InputFilter[] oldFilters = ex.getFilters();
        for( int i = 0; i < oldFilters.length; i++ ) {
            filters[i+1] = oldFilters[i];
        }
        // Limits the length measured in GB2312 bytes
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                try {
                    // The range being replaced is not counted.
                    int destLen = dest.toString().getBytes("GB2312").length
                            - dest.subSequence(dstart, dend).toString().getBytes("GB2312").length;
                    int sourceLen = source.toString().getBytes("GB2312").length;
                    // Rejects the whole insertion when the result would exceed the limit; the text
                    // is not trimmed to fit. Example: with a limit of 10 and 7 bytes present,
                    // typing two Chinese characters (4 bytes) inserts nothing, while three ASCII
                    // characters (3 bytes) fit exactly.
                    if( destLen + sourceLen > myMaxlength ) {
                        source = "";
                    } else if( source.length() < 1 ) {
                        if( dend - dstart >= 1 ) {
                            // A deletion removes the whole range.
                            source = "";
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If the charset is unavailable, every insertion is rejected.
                    source = "";
                }
                return source;
            }
        };
        ex.setFilters( filters );
    }

    public int getMaxLength() {
        return myMaxlength;
    }

    public void setVisible( boolean isVisible ) {
        if( isVisible ) {
            ex.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the view from layout, unlike INVISIBLE.
            ex.setVisibility(View.GONE);
        }
    }
    
    public void setSingleLine( boolean isSingleLine ) {
        ex.setSingleLine(isSingleLine);
    }
    
	/**
	 * The value is read in scaled-pixel units, while getTextSize returns pixels truncated to int,
	 * so the two need not match.
	 */
	public void setTextSize( int textSize ) {
	    ex.setTextSize( textSize );
	}
	
	public int getTextSize() {
	    return (int)( ex.getTextSize() );
	}
	
	/**
	 * Returns 0 before layout; otherwise the height minus the top padding only.
	 */
	public int getEditorHeight()
	{
		int nRet = ex.getHeight();
		if( nRet > 0)
		{
			nRet -= ex.getPaddingTop();
		}
		return nRet;
	}
	
	public int getEditorWidth()
	{
		return ex.getWidth();
	}
	/**
	 * Changes only the input type. Passing true resets it to plain text, discarding any password
	 * or number type.
	 */
	public void setFocusable( boolean isFocusable ) {
	    if (!isFocusable) {
	        ex.setInputType(InputType.TYPE_NULL);
	    } else {
	        ex.setInputType(InputType.TYPE_CLASS_TEXT);
	    }
	}
	
	public void refreshEditor()
	{		
		ex.invalidate();
		ex.requestLayout();		
	}

	public void getFocus()
	{
		ex.requestFocus();
	}
}
