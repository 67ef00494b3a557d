/*
 * Wraps a view in its own TYPE_PHONE system window and manages its layout, flags and dragging
 * through a shared WindowManager. Constructors only store settings; show() turns them into fresh
 * LayoutParams, adds the view, installs this object as touch listener when dragging is allowed,
 * notifies listeners and, for managed windows, registers with SuspensionWindowManager. After that,
 * the updateView overloads and setVisible rewrite the live LayoutParams and push them with
 * updateViewLayout, while onTouch uses ACTION_DOWN offsets to move the window under the finger.
 * close() reverses show(), and several update methods and getPos need show() to have run first
 * because mLayoutParams is created there.
 */
package joy.sdk.floatutil;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import joy.sdk.JoySystem;

/**
 * 悬浮窗类
 */
public class SuspensionWindow implements View.OnTouchListener {

    /**
     * Window origin, kept equal to mLayoutParams.x/y by every method that moves the window.
     */
    protected int mLeft;
    protected int mTop;
    private int mWidth = LayoutParams.WRAP_CONTENT;
    private int mHeight = LayoutParams.WRAP_CONTENT;
    /**
     * -1 means no gravity was given, so setupParameters anchors LEFT|TOP and places the window at
     * mLeft/mTop. Any other value is used as the gravity and the origin is left at 0.
     */
    private int mGravity = -1;
    protected View mSupensionView;
    private boolean mSupportDragable   = true;
    private boolean mFocusable         = true;
    private boolean isFullScreen       = false;
    private boolean mLongClickable = false;

    // 是否交由 SuspensionWindowManager 管理
    private boolean mIsManaged;
    private boolean mTouchable = true;
    private boolean mVisible;
    private boolean mMayOutScreen = false;
    private int mAlpha = -1;

    private OnSuspensionWindowShowOrCloseListener mOnSuspensionShowOrCloseListener;

    /**
     * Fetched once when the class is loaded, so JoySystem's context must be available before any
     * SuspensionWindow is first used.
     */
    private static WindowManager mWm = (WindowManager)JoySystem.getContext()
            .getSystemService(Context.WINDOW_SERVICE);
    protected LayoutParams mLayoutParams;
    /**
     * Made on the first hide and filled again from the layout params on each hide.
     */
    protected LayoutParams mHideLayoutParams;

    private TouchEventListener mTouchEventListener;
    private CustomOnClickListener mCustomOnClickListener;
    /**
     * Finger offset inside the view at ACTION_DOWN, subtracted from raw positions to get the
     * window origin.
     */
    private float           mTouchStartX;
    private float           mTouchStartY;
    /**
     * Latest raw screen position, updated on every touch event and read by updateViewPosition().
     */
    private float x;
    private float y;
    /**
     * Raw position at ACTION_DOWN, the fixed reference for the touch-slop test.
     */
    private float mStartX;
    private float mStartY;
    private int mTouchSlop;

    /**
     * Every other constructor ends here; note that top comes before left. Only settings are stored
     * and the touch slop read; nothing is added to the screen until show().
     */
    public SuspensionWindow(View view, int top, int left, int width, int height,
			boolean moveable, boolean focusable, boolean isFullScreen,
			boolean bManaged, boolean touchable, boolean outScreen) {

		this.mSupensionView = view;
		this.mTop = top;
		this.mLeft = left;
		this.mWidth = width;
		this.mHeight = height;
		this.mSupportDragable = moveable;
		this.mFocusable = focusable;
		this.isFullScreen = isFullScreen;
		this.mIsManaged = bManaged;
		this.mTouchable = touchable;
		this.mMayOutScreen = outScreen;

		init();
	}

    /**
     * Takes x before y and swaps them into the top, left order of the chained constructor. The
     * window is draggable and not focusable.
     */
    public SuspensionWindow(View view, int x, int y, int nWidth, int nHeight, boolean bLongClickable) {
        this(view, y, x, nWidth, nHeight, true, false);
        this.mLongClickable     = bLongClickable;
    }

    /**
     * Chained defaults: origin 0,0, wrap-content size, draggable, not focusable, not full screen,
     * managed, touchable and kept inside the screen.
     */
    public SuspensionWindow(View view) {
        this(view, 0, 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, false);
    }
    
    /**
     * The fields set after this(view) still take effect because LayoutParams are built from them
     * only in show().
     */
    public SuspensionWindow(View view, int width, int height,
			boolean supportMovable, int gravity, boolean bFocusable) {
		this(view);
		this.mWidth = width;
		this.mHeight = height;
		this.mGravity = gravity;
		this.mSupportDragable = supportMovable;
		this.mFocusable = bFocusable;
	}

    public SuspensionWindow(View view, int top, int left, int width, int height, boolean moveable, boolean focusable) {
        this(view, top, left, width, height, moveable, focusable, false, true);
    }

    public SuspensionWindow(View view, int top, int left, int width, int height, boolean moveable, boolean focusable, boolean isFullScreen) {
        this(view, top, left, width, height, moveable, focusable, isFullScreen, true);
    }
    
    public SuspensionWindow(View view, int top, int left, int width,
			int height, boolean moveable, boolean focusable,
			boolean isFullScreen, boolean bManaged) {
		this(view, top, left, width, height, moveable, focusable, isFullScreen,
				bManaged, true);
	}

    public SuspensionWindow(View view, int top, int left, int width,
			int height, boolean moveable, boolean focusable,
			boolean isFullScreen, boolean bManaged, boolean touchable) {
		this(view, top, left, width, height, moveable, focusable, isFullScreen,
				bManaged, touchable, false);
	}

    /**
     * Exceptions while adding the window are swallowed. isVisible() then stays false, so callers
     * can tell whether it appeared.
     */
    public void show() {
        try {
            showView();
        } catch (Exception e) {
        }
    }

    /**
     * Clears mVisible first, then removes the view, notifies the view and the listener,
     * unregisters from the manager and drops the view. If any step throws, the rest are skipped
     * and the view reference is kept.
     */
    public void close() {

        try {
            mVisible = false;
            mWm.removeView(mSupensionView);
            if (mSupensionView instanceof OnSuspensionWindowShowOrCloseListener) {
				OnSuspensionWindowShowOrCloseListener listener = (OnSuspensionWindowShowOrCloseListener) mSupensionView;
				listener.onSuspensionWindowClose();
			}
			if (mOnSuspensionShowOrCloseListener != null) {
				mOnSuspensionShowOrCloseListener.onSuspensionWindowClose();
			}
            SuspensionWindowManager.getInstance().remove(this);
            mSupensionView = null;
        } catch (Exception e) {
            Log.e("lys", "suspensionwindow close exception");
        }
    }
    
    /**
     * Hides by flags rather than by removal: a copy of the layout params with NOT_FOCUSABLE and
     * NOT_TOUCHABLE added keeps position and size while letting input pass to windows beneath.
     * Passing true reapplies mLayoutParams, which this method never alters. mVisible is not
     * changed, and the hide path needs mLayoutParams from show().
     */
    public void setVisible(boolean visible) {
    	if (mSupensionView != null) {
    		if (visible) {
    			mWm.updateViewLayout(mSupensionView, mLayoutParams);
    		} else {
    			if (mHideLayoutParams == null) {
    				mHideLayoutParams = new LayoutParams();
    			}
    			mHideLayoutParams.copyFrom(mLayoutParams);
    			mHideLayoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
    			mHideLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
    			mWm.updateViewLayout(mSupensionView, mHideLayoutParams);
    		}
    	}
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(JoySystem.getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * A new LayoutParams is built from the fields on each show().
     */
    private void setupParameters() {

        mLayoutParams = new LayoutParams();
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

		if (isFullScreen) {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

        int width = mWm.getDefaultDisplay().getWidth();
        int height = mWm.getDefaultDisplay().getHeight();

        // Locks landscape when the display is wider than tall at show time, e.g. 1920x1080;
        // otherwise the orientation stays unspecified.
        if (width > height) {
            // 横屏
            mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

		if (mMayOutScreen) {
			mLayoutParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}

		// A focusable window gets NOT_TOUCH_MODAL so touches outside its bounds still reach
		// windows behind it. A non-focusable one gets NOT_FOCUSABLE, which also keeps key input
		// away from it.
		if (!mFocusable) {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		} else {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}

		if (!mTouchable) {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		if (-1 != mGravity) {
			mLayoutParams.gravity = mGravity;
		} else {
			mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			mLayoutParams.x = mLeft;
			mLayoutParams.y = mTop;
		}

        mLayoutParams.width     = mWidth;
        mLayoutParams.height    = mHeight;
        mLayoutParams.format    = PixelFormat.RGBA_8888;
    }

    /**
     * 检查浮动框是否移动超过触摸阈值
     * 
     * @param event 触摸事件
     * @return 是否已移动
     */
    private boolean checkSuspendWindowMovable(MotionEvent event) {
    	// Measured from the ACTION_DOWN point, not from the previous event. With a slop of 8, a
    	// move of 5 px across and 9 px down counts because 9 > 8, while exactly 8 does not.
    	int xDiff = (int) Math.abs(event.getRawX() - mStartX) ;
    	int yDiff = (int) Math.abs(event.getRawY() - mStartY);
    	
    	boolean xMoved = xDiff > mTouchSlop;
    	boolean yMoved = yDiff > mTouchSlop;
    	
    	return xMoved || yMoved;
    }

    protected void updateViewPosition() {
    	try {
    		// Subtracting the ACTION_DOWN offset inside the view keeps the same point under the
    		// finger. For example, raw x 500 with offset 40 gives x 460. These are screen positions,
    		// so a window placed by gravity is anchored LEFT|TOP from the first drag on.
    		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
    		mLayoutParams.x = (int)(x - mTouchStartX);
    		mLayoutParams.y = (int)(y - mTouchStartY);
    		mLeft     = mLayoutParams.x;
    		mTop    = mLayoutParams.y;
    		mWm.updateViewLayout(mSupensionView, mLayoutParams);
    	} catch (Exception e) {
    	}
    }

    /**
     * fAlpha is the window opacity from 0 to 1. Failures, such as a call before show(), are
     * swallowed.
     */
    public void updateAlpha(float fAlpha) {
        try {
            mLayoutParams.alpha = fAlpha;
            mWm.updateViewLayout(mSupensionView, mLayoutParams);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are read before the switch so updateViewPosition() sees this event's
        // position.
        x = event.getRawX();
        y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mStartX = x;
                mStartY = y;
                if (mTouchEventListener != null) {
                	// Listener coordinates are the raw position minus the down offset, i.e. where
                	// the view's top-left would be for this finger position.
                	mTouchEventListener.onDown((int)(event.getRawX() - mTouchStartX), (int)(event.getRawY() - mTouchStartY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	// Moves only once the finger has left the slop around the down point, so small
            	// jitter before a tap does not shift the window.
            	if (mSupportDragable && checkSuspendWindowMovable(event)) {
                         updateViewPosition();
                         if (mTouchEventListener != null) {
                        	 mTouchEventListener.onMove((int)(event.getRawX() - mTouchStartX), (int)(event.getRawY() - mTouchStartY));
                         }
                }
                break;
            case MotionEvent.ACTION_UP:
            	if (mTouchEventListener != null) {
            		mTouchEventListener.onUp((int)(event.getRawX() - mTouchStartX), (int)(event.getRawY() - mTouchStartY));
            	}
            	// Fires on every release, including one that ended a drag.
            	if (mCustomOnClickListener != null) {
            		mCustomOnClickListener.onClick(v);
            	}
                // Offsets are zeroed, so a move arriving without a fresh down is computed from 0.
                mTouchStartX = 0;
                mTouchStartY = 0;
                mStartX = 0;
                mStartY = 0;
                break;
        }
        
        // Returning true consumes the gesture, so the view's own click handling never sees it. A
        // long-clickable window returns false to let the view handle clicks and long presses too.
        return !mLongClickable;
    }

    public void setCustomOnclickListener(CustomOnClickListener l) {
    	this.mCustomOnClickListener = l;
    }
    
    public void setTouchEventListener(TouchEventListener l) {
    	this.mTouchEventListener = l;
    }
    
    /**
     * 更新位置和大小
     * 
     * @param x	水平方向位置
     * @param y	垂直方向位置
     * @param nWidth View的宽
     * @param nHeight View的高
     * @param bInvalidate 是否重绘
     */
    public void updateViewPosition(int x, int y, int nWidth, int nHeight, boolean bInvalidate) {
    	// With bInvalidate false the values are only stored and take effect on the next layout
    	// update.
    	mLayoutParams.x = x;
		mLayoutParams.y = y;
		mLeft = mLayoutParams.x;
		mTop = mLayoutParams.y;
		mLayoutParams.width = nWidth;
		mLayoutParams.height = nHeight;	
		mWidth = nWidth;
		mHeight = nHeight;
		if (bInvalidate)
			mWm.updateViewLayout(mSupensionView, mLayoutParams);
    	
    }

    /**
     * Only stores the size; nothing is pushed to the window manager. Before show(), the fields
     * feed setupParameters; after it, the next updateViewLayout applies the new size.
     */
    public void updateView(int nWidth, int nHeight) {
        if (mLayoutParams != null) {
            mLayoutParams.width  = nWidth;
            mLayoutParams.height = nHeight;
        }
        mWidth  = nWidth;
        mHeight = nHeight;

    }

    /**
     * Sets or clears NOT_FOCUSABLE and NOT_TOUCHABLE to match the arguments and applies the result
     * at once. Position and gravity are left as they are.
     */
    public void updateView(int nWidth, int nHeight, boolean bFocus, boolean bTouchable, boolean bFullScreen) {

        isFullScreen = bFullScreen;
        mTouchable = bTouchable;
        mFocusable = bFocus;
        mWidth = nWidth;
        mHeight = nHeight;

        mLayoutParams.width = mWidth;
        mLayoutParams.height = mHeight;

		if (isFullScreen) {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		if (bFocus) {
			mLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		} else {
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}

		if (bTouchable) {
			mLayoutParams.flags &= ~LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
		}

        mWm.updateViewLayout(mSupensionView, mLayoutParams);
    }

	/**
	 * left and top are read under the current gravity, which this method does not change.
	 * bOutScreen sets or clears FLAG_LAYOUT_NO_LIMITS, which lets the window extend beyond the
	 * display, as JoySdkFloatManager does when hiding.
	 */
	public void updateView(int left, int top, int width, int height,
			boolean bFocus, boolean bTouchable, boolean bFullScreen,
			boolean bOutScreen) {

		isFullScreen = bFullScreen;
		mTouchable = bTouchable;
		mFocusable = bFocus;
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;

		mLayoutParams.x = mLeft;
		mLayoutParams.y = top;
		mLayoutParams.width = mWidth;
		mLayoutParams.height = mHeight;

		if (isFullScreen) {
			mLayoutParams.flags |= LayoutParams.FLAG_FULLSCREEN;
		}

		if (bFocus) {
			mLayoutParams.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
		} else {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		}

		if (bTouchable) {
			mLayoutParams.flags &= ~LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			mLayoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		if (!bOutScreen) {
			mLayoutParams.flags &= ~LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		} else {
			mLayoutParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}

		mWm.updateViewLayout(mSupensionView, mLayoutParams);
	}

    /**
     * Only the field changes; the size reaches the window on the next show().
     */
    public void setWidth(int nWidth) {
        mWidth = nWidth;
    }

    public void setHeight(int nHeight) {
    	mHeight = nHeight;
    }
    
    /**
     * Reads the live layout params, so show() must have run. The result is a new Point the caller
     * may modify.
     */
    public Point getPos() {
    	Point pt = new Point();
    	pt.x = mLayoutParams.x;
    	pt.y = mLayoutParams.y;
    	return pt;
    }

    public View getRootView() {
        return mSupensionView;
    }

    /**
     * Two windows are equal when they wrap the same view instance.
     */
    @Override
    public boolean equals(Object o) {
        SuspensionWindow win = (SuspensionWindow)o;
        return mSupensionView == win.getRootView();
    }
    
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setShowOrCloseListener(OnSuspensionWindowShowOrCloseListener listener) {
        mOnSuspensionShowOrCloseListener = listener;
    }

	/**
	 * Params must exist before addView. The touch listener is installed only for draggable
	 * windows, so onTouch and its click and touch callbacks run only for those.
	 */
	private void showView() {
		setupParameters();
        mWm.addView(mSupensionView, mLayoutParams);
		mVisible = true;
        if (mSupportDragable) {
            mSupensionView.setOnTouchListener(this);
        }
        if (mSupensionView instanceof OnSuspensionWindowShowOrCloseListener) {
            OnSuspensionWindowShowOrCloseListener listener = (OnSuspensionWindowShowOrCloseListener)mSupensionView;
            listener.onSuspensionWindowShow();
        }
        if (mOnSuspensionShowOrCloseListener != null) {
            mOnSuspensionShowOrCloseListener.onSuspensionWindowShow();
        }

        // Managed windows are registered and made the manager's current window; close()
        // unregisters without checking this flag.
        if (mIsManaged) {
            SuspensionWindowManager.getInstance().add(this);
            SuspensionWindowManager.getInstance().setCurrentSuspensionWindow(this);
        }
    }

}
