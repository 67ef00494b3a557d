/*
 * Gives native code notification-style device services: sound, vibration, opening URLs and local
 * push requests. The constructor stores the instance in a static field, and the static methods
 * reach the context through it, so a plugin must be constructed before any of them are called.
 * Local pushes are not scheduled here. They go out as broadcasts with action
 * joy.JoyAuthenticService and an integer cmd, 2 to schedule and 3 to remove, for whatever receiver
 * handles that action.
 */
package joy.sdk;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

public class JoyNotification extends JoyPlugin
{
    private static JoyNotification GNoti = null;
    
    public static JoyNotification Singleton()
    {
        return GNoti;
    }

    public JoyNotification(JoyInstance instance)
    {
        super(instance);
        GNoti = this;
    }

    public void initialize()
    {

    }

    /**
     * Blocks the calling thread. Each play is polled in 100 ms steps for up to 5000 ms, so Count 3
     * can block for about 15 seconds. A Count of zero or less plays nothing, and a null ringtone
     * skips everything.
     */
    public void beep(long Count)
    {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(m_Instance.getActivity().getBaseContext(), notification);
        if(r != null)
        {
            for(long tmp=0; tmp<Count; tmp++)
            {
                r.play();
                long timeout = 5000;
                while (r.isPlaying() && timeout > 0)
                {
                    timeout = timeout - 100;
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        return;
    }

    public void vibrate(long Duration)
    {
        // A duration of zero becomes 500 ms. Any other value, negative included, is passed to the
        // vibrator unchanged.
        if (Duration == 0)
        {
            Duration = 500;
        }
        Vibrator v = (Vibrator)m_Instance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(Duration);
    }

    public static void openUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        Singleton().m_Instance.getContext().startActivity(it);
    }
    
    /**
     * Time is sent as the raw string. It is not parsed or checked here.
     */
    public static void scheduleLocalPush(String key, String text, String time)
    {
    	Log.d("Notification", "Push");
    	Intent intent = new Intent(); 
    	intent.setAction("joy.JoyAuthenticService");
    	intent.putExtra("cmd", 2);
    	intent.putExtra("key", key);
    	intent.putExtra("text", text);
    	intent.putExtra("time", time);
    	Singleton().m_Instance.getContext().sendBroadcast(intent);
    }
    
    /**
     * Uses the same key as scheduling, so the receiver can match the entry to remove.
     */
    public static void removeLocalPush(String key)
    {
    	Intent intent = new Intent(); 
    	intent.setAction("joy.JoyAuthenticService");
    	intent.putExtra("cmd", 3);
    	intent.putExtra("key", key);
    	Singleton().m_Instance.getContext().sendBroadcast(intent);
    }
    
    /**
     * Forwards the low-memory signal to native code.
     */
    public void getLowMemoryWarning()
    {
    	memoryWarning();
    }
    
    private static native void memoryWarning();
}
