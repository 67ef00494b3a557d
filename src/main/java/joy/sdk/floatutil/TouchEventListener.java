package joy.sdk.floatutil;

/**
 * 悬浮框触屏事件消息
 */
public interface TouchEventListener {

	/**
	 * 按下事件
	 */
	public void onDown(int x, int y);

	/**
	 * 移动事件
	 */
	public void onMove(int x, int y);

	/**
	 * 抬起事件
	 */
	public void onUp(int x, int y);
}
