/*
 * Game-side renderer for the GL surface; most work goes to static native methods. onSurfaceCreated
 * creates a fresh semaphore and initialises native code with the stored screen size, so
 * setScreenWidthAndHeight must come first. Only on the first creation does it report the
 * initialized state to the app and hide the floating ball. update drives nativeUpdate only after
 * that first initialisation, and onDrawFrame always calls nativeRender. Touch, key, pause, resume
 * and text input from the surface view are forwarded one-to-one. handleActionDown also consults
 * the native touch-enable flag and releases one semaphore permit.
 */
package joy.cocos2dx.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import joy.JoyInterface;
import joy.sdk.JoyPluginManager;
import joy.sdk.JoySystem;
import joy.sdk.floatutil.JoySdkFloatManager;

public class JoyCocos2dxRenderer implements GLSurfaceView.Renderer {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final long NANOSECONDSPERSECOND = 1000000000L;
	private static final long NANOSECONDSPERMICROSECOND = 1000000L;
	
	/**
	 * Frame interval in nanoseconds; the default 33333333 is about 1/30 second.
	 */
	private static long sAnimationInterval = 33333333L;
	private static long sStartTime = 0L;
	private static long sFrame = 1L;

	private int mScreenWidth;
	private int mScreenHeight;

	private long mLastTickInNanoSeconds;

	private boolean mInit = false;
	/**
	 * Replaced with a zero-permit semaphore on each onSurfaceCreated; until the first one it is
	 * null.
	 */
	public static JoySemaphore mSemaphore;
	
	// 完成初始化后才能处理Touch事件
	public static int mTouchEnable = 0;

	public static int mHandleKey = 0;

	private String mAppId;
	private String mChannel;
	private String mExt;
	
	public boolean isInit(){
		return mInit;
	}
	
	public static void setAnimationInterval(final double pAnimationInterval) {
		// Converts seconds to nanoseconds: 1/60 gives (long)16666666.67 = 16666666.
		JoyCocos2dxRenderer.sAnimationInterval = (long) (pAnimationInterval * JoyCocos2dxRenderer.NANOSECONDSPERSECOND);
	}

	public void setScreenWidthAndHeight(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mScreenWidth = pSurfaceWidth;
		this.mScreenHeight = pSurfaceHeight;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	private int testInt = 0;

	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
		// Starts at zero permits, so each permit comes from one handleActionDown.
		mSemaphore = new JoySemaphore( 0 );
		JoyCocos2dxRenderer.nativeInit(this.mScreenWidth, this.mScreenHeight);

		this.mLastTickInNanoSeconds = System.nanoTime();
		JoySystem.initCore();
		// mInit persists across surface re-creation, so the initialized callback and the ball hide
		// happen once, while nativeInit and initCore run every time.
		if(!mInit){
			JoySystem.callBack( 1, "{state:"+JoyInterface.Joy_Game_App_Initialized+"}" );
			JoyPluginManager.Singleton().runOnUIThread(new Runnable() {
				public void run() {
	            	JoySdkFloatManager.showSuspension( false, false, JoySdkFloatManager.FROM_INIT );
				}
			} );
		}
		mInit = true;
	}

	@Override
	public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
		return ;
	}

	@Override
	public void update( boolean renderafter )
	{
		// Skips native updates until onSurfaceCreated has finished at least once.
		if ( mInit )
		{
			JoyCocos2dxRenderer.nativeUpdate();
		}
	}
	
	@Override
	public void onDrawFrame(final GL10 gl) {
		JoyCocos2dxRenderer.nativeRender();
	}

	/**
	 * Sends the touch down first, then asks native code whether touches are enabled. If not, a
	 * matching touch up follows at once, so the game never holds an open touch. The permit is
	 * released in both cases, and calling this before onSurfaceCreated throws on the null
	 * semaphore.
	 */
	public void handleActionDown(final int pID, final float pX, final float pY) {
		JoyCocos2dxRenderer.nativeTouchesBegin(pID, pX, pY);
		mTouchEnable = JoySystem.nativeGetTouchEnable(); // 获取是否完成游戏初始化
		if (mTouchEnable == 0)
		{
			handleActionUp(pID, pX, pY); // 未完成初始化, 返回UP事件给游戏
		}
		mSemaphore.release();
	}

	public void handleActionUp(final int pID, final float pX, final float pY) {
		JoyCocos2dxRenderer.nativeTouchesEnd(pID, pX, pY);
	}

	public void handleActionCancel(final int[] pIDs, final float[] pXs, final float[] pYs) {
		JoyCocos2dxRenderer.nativeTouchesCancel(pIDs, pXs, pYs);
	}

	public void handleActionMove(final int[] pIDs, final float[] pXs, final float[] pYs) {
		JoyCocos2dxRenderer.nativeTouchesMove(pIDs, pXs, pYs);
	}
	
	public void handleKeyDown(final int pKeyCode) {
		JoyCocos2dxRenderer.nativeKeyDown(pKeyCode);
	}
	
	public void handleOnPause() {
		JoyCocos2dxRenderer.nativeOnPause();
	}

	public void handleOnResume() {
		JoyCocos2dxRenderer.nativeOnResume();
	}
	
	public void handleInsertText(final String pText) {
		JoyCocos2dxRenderer.nativeInsertText(pText);
	}
	
	public void handleDeleteBackward() {
		JoyCocos2dxRenderer.nativeDeleteBackward();
	}

	public String getContentText() {
		return JoyCocos2dxRenderer.nativeGetContentText();
	}
	
	/**
	 * Stores a flag in a public static field, shared by every renderer instance.
	 */
	public static void setKeyHandle(int handle) {
		mHandleKey = handle;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private static native void nativeTouchesBegin(int id, float x, float y);

	private static native void nativeTouchesEnd(int id, float x, float y);

	private static native void nativeTouchesMove(int[] ids, float[] xs, float[] ys);

	private static native void nativeTouchesCancel(int[] ids, float[] xs, float[] ys);

	private static native boolean nativeKeyDown(int keyCode);

	private static native void nativeRender();

	private static native void nativeUpdate();

	private static native void nativeInit(int width, int height);
	
	private static native void nativeOnPause();
	
	private static native void nativeOnResume();
	
	private static native void nativeInsertText(String text);

	private static native void nativeDeleteBackward();
	
	private static native String nativeGetContentText();
}
