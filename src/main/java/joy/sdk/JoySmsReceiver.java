package joy.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered by JoyPluginManager.getVerifySuccess while a verification SMS is awaited: the first
 * run of 4 to 8 digits in an incoming message goes to autoSetVerifyCode.
 */
public class JoySmsReceiver extends BroadcastReceiver {

    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage msg : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(msg.getMessageBody());
        }
        Matcher m = CODE.matcher(body);
        if (m.find()) {
            JoyPluginManager.autoSetVerifyCode(m.group());
        }
    }
}
