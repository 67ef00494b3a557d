/*
 * Keeps a registry of text input editors, each under an integer handle, and relays calls between
 * native code and the Android UI. initManager must run first, with an Activity. createInput then
 * builds a hidden editor on the UI thread, stores it under a new handle and reports that handle to
 * native code on the GL thread. Each setter finds the editor on the calling thread and posts the
 * change to the UI thread, while each getter reads the editor straight away. Text and focus
 * changes flow the other way: the editor's listeners pass them to native callbacks on the GL
 * thread.
 */
package joy.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Hashtable;

@SuppressLint("DefaultLocale")
public class JoyTextInputManager{
	
	/**
	 * Set by the first initManager call and passed to the constructor of each new editor.
	 */
	static Context mContext = null;
	/**
	 * The last handle issued. It is incremented on the UI thread before use, so the first editor
	 * gets handle 1 and 0 is never issued.
	 */
	static int nCounter = 0;
	/**
	 * Makes only the first initManager call take effect, and makes createInput report failure
	 * until that call has happened.
	 */
	private static boolean isInited = false;
	/**
	 * Maps the decimal text of a handle to its editor; handle 12, for example, is stored under
	 * "12". Every lookup formats the handle the same way, so the keys match. Hashtable
	 * synchronizes each call, which matters because entries are added on the UI thread and read on
	 * callers' threads.
	 */
	static Hashtable<String, JoyTextInput> textInputList = new Hashtable<String, JoyTextInput>();
	/**
	 * Display density and the dots per inch on each axis, copied from the Activity's default
	 * display by initManager.
	 */
	private static float density = 0;
	private static float xdpi = 0;
	private static float ydpi = 0;	
	static FrameLayout.LayoutParams frameParams;	
	/**
	 * Reports the result of an asynchronous request to native code. createInput passes its notice
	 * handle first, then the new handle (or -1), then status 0.
	 */
	static native void OnFunctionFinished( int nFunctionName, int nHandle, int nStatus);
	
	/**
	 * Passes one edit of the editor with the given handle, together with the editor's full text
	 * after that edit.
	 */
	static native void OnTextChangeCallback(int nHandle, String strChangeContent, int nStart, int nBefore, int nCount);
	
	static native void OnFocusChanged(int nHandle, boolean hasFocus);
	
	/**
	 * The context must be an Activity, because it is cast to one to read the display metrics.
	 * Calls after the first are ignored, even when they pass a different context.
	 */
	public static void initManager(Context context)
	{
		if(!isInited)
		{
			mContext = context;
			nCounter = 0;
			isInited = true;
			
		    Activity act = (Activity)context;
		    DisplayMetrics metrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
            xdpi = metrics.xdpi;
            ydpi = metrics.ydpi;	
		}
   }	
	
	/**
	 * Returns at once; the result arrives later through OnFunctionFinished on the GL thread.
	 * Without initManager it reports handle -1. Otherwise it reports the new handle: 1 for the
	 * first editor, 2 for the second, and so on.
	 */
	@SuppressLint("DefaultLocale")
	public static void createInput( final int nNoticeHandle)
	{
	
		if(!isInited)
		{
		    JoySystem.runOnGLThread(new Runnable() {
		        public void run() {
		            JoyTextInputManager.OnFunctionFinished(nNoticeHandle, -1, 0);
		        }
		    });		
		}
		else
		{
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{

				public void run() {
					// The counter is read and written only inside this UI-thread runnable.
					// Creations are therefore numbered in the order they run there, and the final
					// copy pins this editor's handle for the listeners below.
					nCounter++;
					final int nHandle = nCounter;
	        		final JoyTextInput inputEditor = new JoyTextInput(mContext, null);
	        		// New editors start hidden and stay hidden until setVisible(handle, true) is
	        		// called.
	        		inputEditor.setVisible(false);
	        		
	        		final String strID = String.format("%d", nCounter);
	        		// The editor is stored before the listeners are attached and before completion
	        		// is reported, so native code can already resolve the handle when it receives
	        		// it.
	        		textInputList.put(strID, inputEditor);
	        		
	    	        final TextWatcher changeWatcher = new TextWatcher() {  
	    	        	@Override    		    	        		
	    	        	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

	    	        		// Forwards each edit as TextWatcher reports it: before characters from
	    	        		// start were replaced by count new ones. The text is taken now, as the
	    	        		// editable goes on changing.
	    	        		final String strText = s.toString();
	    	        		// Passes the edit to native code on the GL thread, not on the UI
	    	        		// thread where this watcher runs.
	    	        		JoySystem.runOnGLThread(new Runnable() {
	    			            public void run() {
	    			            	JoyTextInputManager.OnTextChangeCallback(nHandle, strText, start, before, count);
	    			            }
	    			        });	    	        			
	    	        	}
	    	        
	    	        	// Only onTextChanged forwards anything. The interface requires these two
	    	        	// callbacks, and they do nothing.
	    	        	@Override    		    	        		
	    	        	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	    	        	}
	    	        
	    	        	@Override    		    	        		
	    	        	public void afterTextChanged(final Editable s) {
	    	        	}  		    	        		
	    	        }; 
	    	        inputEditor.setTextChangeListener(changeWatcher);
	    	        
	    	        final View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
	    	        	@Override	    	        		
	    	        	public void onFocusChange(View v, final boolean hasFocus) {
	    	        		// The posted runnable captures the final hasFocus and nHandle, so it
	    	        		// reports the values from this event even if focus changes again
	    	        		// before it runs.
	    	        		JoySystem.runOnGLThread(new Runnable() {
	    			            public void run() {
   	    	        		   		JoyTextInputManager.OnFocusChanged(nHandle, hasFocus);
	    			            }
	    			        });   	        			
	    	        		
	    	        	}
	    	        };
	    	        inputEditor.setFocusChangeListener(changeListener);
	    	        
	    		    // Posted last, after the editor is stored and both listeners are installed.
	    		    JoySystem.runOnGLThread(new Runnable() {
	    		        public void run() {
	    		            JoyTextInputManager.OnFunctionFinished(nNoticeHandle, nHandle, 0);
	    		        }
	    		    });	    	        	    		    
				}
				
			});			
		}
	
	}
	
	/**
	 * Only removes the registry entry, and ignores a handle it does not know. Afterwards every
	 * lookup for the handle returns null, so the setters do nothing and the getters return their
	 * defaults.
	 */
	public static void deleteInput( int nHandle )
	{
		String strID = String.format("%d", nHandle);
		JoyTextInput inputEditor = textInputList.get(strID); 
		if ( inputEditor != null  )
		{
    		textInputList.remove(strID);		
		}
	}
	
	 /**
	  * Returns null for a handle that was never issued or has been deleted. Every other method
	  * uses this to skip unknown handles.
	  */
	 public static JoyTextInput getInputEditor(int nID){
	    	
	    	String strID = String.format("%d", nID);
		 	return textInputList.get(strID);
	    }	     
	 
	/**
	 * Like the other setters, this finds the editor on the caller's thread and posts only the
	 * change to the UI thread. It returns before the change is applied, so a getter called right
	 * afterwards may still see the old state.
	 */
	public static void toPassword( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			// Copied into a final local because the anonymous Runnable can capture only final
			// variables.
			final JoyTextInput inputEditor_final = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_final.toPassword();
                }
			});			
		}		
	}
	
	/**
	 * The getters read the editor on the calling thread without posting anything. An unknown
	 * handle gives false here.
	 */
	public static boolean isPassword( int nHandle )
	{
		boolean bRet = false;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			bRet = inputEditor.isPassword();		
		}
		
		return bRet;
	}
	
	public static void toNumber( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			final JoyTextInput inputEditor_final = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_final.toNumber();
                }
			});
		}		
	}
	
	public static boolean isNumber( int nHandle )
	{
		boolean bRet = false;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			bRet = inputEditor.isNumber();		
		}
		
		return bRet;
	}	
	
	public static void toNormal( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			final JoyTextInput inputEditor_final = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_final.toNormal();
                }
			});			
			
		}		
	}
	
	public static boolean isNormal( int nHandle )
	{
		boolean bRet = false;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			bRet = inputEditor.isNormal();		
		}
		
		return bRet;
	}	
	
	public static void resumeNormalFont( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			final JoyTextInput inputEditor_final = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_final.resumeNormalFont();
                }
			});			
			
		}	
	}
	
	/**
	 * The style int is passed through to the editor unchanged. setFontTypeface and setTextColor
	 * below pass their ints on the same way.
	 */
	public static void setFontStyle( int nHandle, final int style )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setFontStyle(style);
                }
			});			
			
		}			
	}
	
	public static void setFontTypeface( int nHandle, final int type )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setFontTypeface(type);
                }
			});			
			
		}			
	}	
	
	public static void setTransparent( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setTransparent();
                }
			});			
		}			
	}
	
	public static void setTextColor( int nHandle , final int color )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setTextColor(color);
                }
			});			
			
		}			
	}
	
	/**
	 * Position and size are passed to the editor as given; this class does not scale them by the
	 * stored display metrics.
	 */
	public static void setPosition( int nHandle, final int x, final int y )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setPosition(x, y);
                }
			});			
		}			
	}
	
	public static void setSize( int nHandle , final int width , final int height )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setSize(width, height);
                }
			});			
		}	
	}	
	
	public static void setText( int nHandle, final String text )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setText(text);
                }
			});			
		}			
	}
	
	/**
	 * Returns an empty string for an unknown handle, which looks the same as an editor with no
	 * text. getTextHint behaves the same way.
	 */
	public static String getText( int nHandle )
	{
		String strRet = "";
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			strRet = inputEditor.getText();
		}		
		
		return strRet;
	}
	
	public static void setTextHint( int nHandle, final String textHint )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setTextHint(textHint);
                }
			});			
		}			
	}
	
	public static String getTextHint( int nHandle )
	{
		String strRet = "";
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			strRet = inputEditor.getTextHint();
		}		
		
		return strRet;
	}	
	
	public static void removeFocus( int nHandle )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.removeFocus();
                }
			});			
		}			
	}	
	
	public static void setMaxLength( int nHandle, final int maxlength )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setMaxLength(maxlength);
                }
			});			
		}			
	}
	
	/**
	 * Returns -1 for an unknown handle, while the text size and editor size getters below return
	 * 0.
	 */
	public static int getMaxLength( int nHandle )
	{
		int nRet = -1;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			nRet = inputEditor.getMaxLength();
		}			
		
		return nRet;
	}	
	
	public static void setVisible( int nHandle,final boolean isVisible )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setVisible(isVisible);
                }
			});			
		}			
	}		
	
	public static void setSingleLine( int nHandle,final boolean isSingleLine )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setSingleLine(isSingleLine);
                }
			});			
		}			
	}	
	
	public static void setTextSize( int nHandle,final int textSize )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setTextSize(textSize);
                }
			});			
		}			
	}		
	
	public static int getTextSize( int nHandle )
	{
		int nRet = 0;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			nRet = inputEditor.getTextSize();
		}			
		
		return nRet;
	}		
	
	/**
	 * The height and width come from the editor as it is read on the calling thread, so a setSize
	 * still waiting on the UI thread is not reflected yet.
	 */
	public static int getEditorHeight( int nHandle )
	{
		int nRet = 0;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			nRet = inputEditor.getEditorHeight();
		}			
		
		return nRet;		
	}
	
	public static int getEditorWidth( int nHandle )
	{
		int nRet = 0;
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			nRet = inputEditor.getEditorWidth();
		}			
		
		return nRet;		
	}	
	
	public static void setFocusable( int nHandle,final boolean isFocusable )
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.setFocusable(isFocusable);
                }
			});			
		}			
	}	
	
	/**
	 * Has no body, so resuming leaves every editor as it was.
	 */
	public static void onResume()
	{
    }
	
	/**
	 * Asks the editor to take focus on the UI thread. Any focus change this causes reaches native
	 * code through the listener installed in createInput.
	 */
	public static void getFocus( int nHandle)
	{
		JoyTextInput inputEditor = getInputEditor(nHandle);
		if ( inputEditor != null )		
		{
			final JoyTextInput inputEditor_temp = inputEditor;
			JoyPluginManager.Singleton().runOnUIThread(new Runnable()
			{
			  	@Override
			  	public void run()			  	
			  	{
			  		inputEditor_temp.getFocus();
                }
			});			
		}				
	}
}
