/*
 * Hands the native socket and HTTP message pumps to the thread that must run them. In service mode
 * that is the handler owned by the authentication service; otherwise it is the GL thread.
 * setServiceMode flips a static flag that is never cleared, so it must run before the start
 * methods for them to use the service handler.
 */
package joy.sdk;

public class JoyNetMessageDistribute
{
	private static boolean isService=false;
	public static void setServiceMode()
	{
		isService=true;	
	}
	
	public static native void nativeSetJniEnv();
	public static native void distributeSocketMessage();
	public static void startSocketMessageDistribute()
	{
		if(isService)
		{	
			// In service mode with no handler yet, nothing is posted and this round of dispatch
			// does not happen.
			if(JoyAuthenticService.eventHandler!=null)
			{
				JoyAuthenticService.eventHandler.post(new Runnable()
				{
					public void run()
					{
						distributeSocketMessage();
					}
				});
			}
		}
		else
		{
			JoySystem.runOnGLThread(new Runnable()
			{
				public void run()
				{
					distributeSocketMessage();
				}
			});
		}
	}
	public static native void nativeSetJniEnvForPush();
	public static native void distributeHttpMessage();
	public static void startHttpMessageDistribute()
	{
		if(isService)
		{
			if(JoyAuthenticService.eventHandler!=null)
			{	
				JoyAuthenticService.eventHandler.post(new Runnable()
				{
					public void run()
					{
						distributeHttpMessage();
					}
				});
			}
		}
		else
		{
			JoySystem.runOnGLThread(new Runnable()
			{
				public void run()
				{
					distributeHttpMessage();
				}
			});
		}
	}
}
