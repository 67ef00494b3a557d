/*
 * Drives one full-screen SuspensionWindow that wraps the view from JoySystem.getJoySdkFloatView().
 * showSuspension is the entry point: a static state machine uses the caller's source constant and
 * the current status to decide whether to create or reset the window through showCocoMainWindow,
 * or tear it down through closeCocoMainWindow. The window lives on a lazily created singleton,
 * while the open flag and the status are static fields shared by all callers.
 * hideCocoMainWindowCallback posts to the main looper and parks the window beyond the bottom-right
 * corner instead of removing it, leaving the status untouched.
 */
package joy.sdk.floatutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import joy.sdk.JoySystem;

public class JoySdkFloatManager {

	private static JoySdkFloatManager _instance = null;
	
	public static Context gContext = null;

	/**
	 * Tracks whether the last state transition opened or closed the window. The isOnlyShow path
	 * never changes it.
	 */
	private static boolean mSuspensionOpen = false;
	//悬浮窗状态
	private static int mSuspensionStatus = JoySdkFloatManager.SUSPENSION_CLOSED_START; 
    /**
     * Each source constant opens only from one closed status and closes only from one opened
     * status, as traced in showSuspension.
     */
    private static final int SUSPENSION_CLOSED_START = 0;
    private static final int SUSPENSION_OPENED_INITING = 1;
    private static final int SUSPENSION_CLOSED_READY = 2;
    private static final int SUSPENSION_OPENED_INTERFACE = 3;
    private static final int SUSPENSION_CLOSED_ONPAUSE = 4;

    public static final int FROM_INIT = 0;
    public static final int FROM_INTERFACE = 1;
    public static final int FROM_BACK_FORE = 2;
	private int mFloatAssistSize;
	private SuspensionWindow mFloatCocoWindow;
	private boolean m_joySdkInited;
	private boolean m_cocoFirstShow = true;
	
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private View smallWindow;
	private View glSurfaceView;
	private boolean mCocoMainWindowVisible;
	/**
	 * Used only to read the display size when hiding.
	 */
	private WindowManager mWindowManager;
	
	private JoySdkFloatManager() {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager)JoySystem.getContext().getSystemService(Context.WINDOW_SERVICE);
		}
	}
	
	private static JoySdkFloatManager instance() {
		if (_instance == null) {
			_instance = new JoySdkFloatManager();
		}
		return _instance;
	}
	
	public static SuspensionWindow getCocoMainWindow() {
		return instance().mFloatCocoWindow;
	}

	public static boolean isSuspensionOpen() {
		return mSuspensionOpen;
	}

	/**
	 * 根据调用来源和当前状态打开或关闭悬浮窗
	 * @param isShow 是否显示
	 * @param isOnlyShow 只切换可见性，不改变状态
	 * @param from 调用来源
	 */
	public static void showSuspension(boolean isShow, boolean isOnlyShow, int from) {
		Log.d("lys", "showSuspension("+isShow+", "+isOnlyShow+", "+from+"), current status: "+mSuspensionStatus + " thread: "+Thread.currentThread().getName());
		// Toggles visibility without touching the status. The window is created or reset first,
		// then both the root view's visibility and its window flags are switched, so a hidden
		// window also stops taking touches.
		if (isOnlyShow) {
			JoySdkFloatManager.showCocoMainWindow();
			SuspensionWindow sWin = instance().mFloatCocoWindow;
			if (sWin != null) {
				if (isShow) {
					Log.d("lys", "show Suspension");
					sWin.getRootView().setVisibility(View.VISIBLE);
				} else {
					Log.d("hide", "close Suspension");
					sWin.getRootView().setVisibility(View.INVISIBLE);
				}
				sWin.setVisible(isShow);
			}
			return;
		}
			
		
		// Calls that do not match the status are ignored. Example: a FROM_INIT show moves START to
		// OPENED_INITING, and a FROM_INIT hide then gives CLOSED_READY. A FROM_BACK_FORE show now
		// does nothing, because only CLOSED_ONPAUSE reopens for that source, while a
		// FROM_INTERFACE show reaches OPENED_INTERFACE.
		if (isShow) {
			if (mSuspensionOpen) {
				return;
			}

			switch (from) {
			case FROM_INIT:
				if (SUSPENSION_CLOSED_START == mSuspensionStatus) {
					Log.d("lys", "showSuspension: start open");
		            JoySdkFloatManager.showCocoMainWindow();
		            mSuspensionOpen = true;
		            mSuspensionStatus = SUSPENSION_OPENED_INITING;
				}
				break;
			case FROM_INTERFACE:
				if (SUSPENSION_CLOSED_READY == mSuspensionStatus) {
					Log.d("lys", "showSuspension: interface open");
					JoySdkFloatManager.showCocoMainWindow();
					mSuspensionOpen = true;
					mSuspensionStatus = SUSPENSION_OPENED_INTERFACE;
				}
				break;
			case FROM_BACK_FORE:
				if (SUSPENSION_CLOSED_ONPAUSE == mSuspensionStatus) {
					Log.d("lys", "showSuspension: back_fore open");
					JoySdkFloatManager.showCocoMainWindow();
					mSuspensionOpen = true;
					mSuspensionStatus = SUSPENSION_OPENED_INTERFACE;
				}
				break;
			default:
				break;

			}
		} else {				
			if (!mSuspensionOpen) {
				return;
			}
			
			// A window opened by FROM_INIT can be closed only by FROM_INIT. After an interface or
			// back_fore open, a FROM_BACK_FORE close leads to CLOSED_ONPAUSE, which only a
			// FROM_BACK_FORE show reopens, while a FROM_INTERFACE close leads to CLOSED_READY.
			switch (from) {
			case FROM_INIT:
				if (SUSPENSION_OPENED_INITING == mSuspensionStatus) {
					Log.d("lys", "showSuspension: start close");
					JoySdkFloatManager.closeCocoMainWindow();
					mSuspensionOpen = false;
					mSuspensionStatus = SUSPENSION_CLOSED_READY;
				}
				break;
			case FROM_INTERFACE:
				if (SUSPENSION_OPENED_INTERFACE == mSuspensionStatus) {
					Log.d("lys", "showSuspension: interface close");
					JoySdkFloatManager.closeCocoMainWindow();
					mSuspensionOpen = false;
					mSuspensionStatus = SUSPENSION_CLOSED_READY;
				}
				break;
			case FROM_BACK_FORE:
				if (SUSPENSION_OPENED_INTERFACE == mSuspensionStatus) {
					Log.d("lys", "showSuspension: back_fore close");
					JoySdkFloatManager.closeCocoMainWindow();
					mSuspensionOpen = false;
					mSuspensionStatus = SUSPENSION_CLOSED_ONPAUSE;
				}
				break;
			default:
				break;

			}
		}
	}

    /**
     * Builds the window on first use. If one exists, it is reset to the origin at full size with
     * focus and touch restored and FLAG_LAYOUT_NO_LIMITS cleared, which undoes hideCocoMainWindow.
     * If the SDK view is null, nothing is created and mFloatCocoWindow stays null.
     */
    public static void showCocoMainWindow() {
    	SuspensionWindow sWin = instance().mFloatCocoWindow;
    	if (sWin == null) {
	        View surfaceView = JoySystem.getJoySdkFloatView();
	        if (surfaceView != null) {
	        	surfaceView.setOnClickListener(new View.OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				Log.d("lys", "framelayout click...");
	    			}

	    		});
	            // Draggable, focusable, full-screen, managed and touchable; show() also registers
	            // it with SuspensionWindowManager.
	            SuspensionWindow win = new SuspensionWindow(surfaceView, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true, true, true, true, true);
	            instance().mFloatCocoWindow = win;
	            win.show();
	        }
    	} else {
            sWin.updateView(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true, true, true, false);
    	}
    }

	/**
	 * Nulling the field makes the next showCocoMainWindow build a new window around a freshly
	 * fetched view.
	 */
	public static void closeCocoMainWindow() {
		SuspensionWindow sWin = instance().mFloatCocoWindow;
		if (sWin != null) {
			sWin.close();
			instance().mFloatCocoWindow = null;
		}
	}
	
	/**
	 * Runs the hide later on the main thread through uiHandler, so it may be called from any
	 * thread. The other static methods act on the caller's thread.
	 */
	public static void hideCocoMainWindowCallback() {
		instance().uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				instance().hideCocoMainWindow();
			}
		});
	}
	
	// 把悬浮窗移到屏幕右下角之外来隐藏
	private void hideCocoMainWindow() {
		if (mFloatCocoWindow == null) {
			return;
		}
		int width = mWindowManager.getDefaultDisplay().getWidth();
		int height = mWindowManager.getDefaultDisplay().getHeight();
		// Example: on a 1080x1920 display the window's origin moves to (1080, 1920). Focus and
		// touch are turned off and no-limits is set so the window may sit off-screen.
		mFloatCocoWindow.updateView(width, height, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false, false, true, true);
	}
}
