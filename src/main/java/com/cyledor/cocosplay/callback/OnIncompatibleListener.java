package com.cyledor.cocosplay.callback;

/**
 * Gives the texts of the dialog shown when a game is incompatible with the device.
 */
public interface OnIncompatibleListener {
    String getDialogBtnText();

    String getDialogContent();
}
