package joy.sdk.floatutil;

/**
 * SuspensionWindow notifies this after the view is added on show and after it is removed on close.
 */
public interface OnSuspensionWindowShowOrCloseListener {

	public void onSuspensionWindowClose();

	public void onSuspensionWindowShow();

}
