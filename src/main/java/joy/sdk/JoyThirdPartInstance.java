/*
 * Defines the calls a third-party login and sharing integration must answer: login, token
 * acknowledgement, friend listing, invites, posting and teardown, plus the Activity result, start
 * and stop events passed on to it.
 */
package joy.sdk;

import android.content.Intent;

/**
 * 对第三方登陆授权接口的通信抽象。 
 */

public interface JoyThirdPartInstance {
	
	public void JTP_ThirdPartInviteFriend(String strPhoneNumber, String strInSms, String strThirdPartId);
	public void JTP_ThirdPartShare2Weibo(String strContent);
	public void JTP_ThirdPartSend2Weibo(String strContent, String strNick);
	public void JTP_ThirdPartGetFriends(int nCount ,int nPage);
	public void JTP_ThirdPartAckTokenSuccess(String strToken);
	public void JTP_ThirdPartLogin();
	public void JTP_ThirdPartOnDestory();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onStart();
	public void onStop();
}
