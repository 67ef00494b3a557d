package joy.sdk;

/**
 * Declarations only. Every method runs in native code and throws UnsatisfiedLinkError if the
 * native library has not been loaded.
 */
public class JoyVoiceProcessor
{
	/**
	 * 录音状态通知
	 * @param bSuccess	是否成功
	 * @param strMsg	msg
	 */
	public native static void RecordStatusNotify(boolean bSuccess,String strMsg);

	/**
	 * 初始化编码器
	 * @param nSampleRate	采样率
	 * @param strCodecName	编码格式
	 */
	public native static boolean InitEncode(int nSampleRate, String strCodecName );
	/**
	 * 编码
	 * @param raw_data PCM声音数据
	 */
	public native static int Encode(int size, byte[] raw_data);
	
	/**
	 * 播放状态通知
	 * @param strMsg	msg
	 */
	public native static void PlayStatusNotify(boolean bShell,String strMsg);

	/**
	 * 初始化解码器
	 * @param nSampleRate	采样率
	 * @param strCodecName	编码格式
	 */
	public native static boolean InitDecode(int nSampleRate, String strCodecName );
	
	/**
	 * 解码
	 * @param nReserved 作为Reserved参数
	 */
	public native static byte[] Decode(int nReserved);	
}
