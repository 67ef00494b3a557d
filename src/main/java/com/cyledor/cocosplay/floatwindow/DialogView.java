/*
 * Builds a two-button view from a layout found by resource name and forwards each button's click
 * to the one listener that was set. update picks one of two string resources for the text. The
 * caller builds the view, sets the listener and then calls update to fill in the text.
 */
package com.cyledor.cocosplay.floatwindow;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyledor.cocosplay.utils.Utils;

/**
 * The runtime's two-button dialog view (layout cocosplay_dialog_view): a text, and a left
 * (cancel) and a right (OK) button. update(type) chooses the text: 0 asks to wait while the game
 * loads, 3 asks whether to download over the mobile network.
 */
public class DialogView extends LinearLayout {
    /**
     * update checks only for this value. Any other type, 0 included, shows the loading tip.
     */
    public static final int TYPE_DOWNLOAD_IN_MOBILE_NETWORK = 3;

    private final TextView contentView;
    /**
     * Stays null until setOnButtonClickListener is called. Both click handlers check for null, so
     * clicks before then do nothing.
     */
    private OnButtonClickListener listener;

    public DialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Inflates the layout into this LinearLayout itself, so the findViewById calls that follow
        // find the text and buttons on this view.
        inflate(context, Utils.getResourceId(context, "cocosplay_dialog_view", "layout"), this);
        contentView = (TextView) findViewById(Utils.getResourceId(context, "cocosplay_dialog_content", "id"));
        findViewById(Utils.getResourceId(context, "cocosplay_dialog_btn_left", "id")).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onBtnLeftClick(v);
                        }
                    }
                });
        findViewById(Utils.getResourceId(context, "cocosplay_dialog_btn_right", "id")).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onBtnRightClick(v);
                        }
                    }
                });
    }

    public void update(int type) {
        // For example, update(3) shows cocosplay_download_in_mobile_state_tip, while update(0) or
        // update(1) shows cocosplay_loading_tip.
        contentView.setText(Utils.getString(getContext(), type == TYPE_DOWNLOAD_IN_MOBILE_NETWORK
                ? "cocosplay_download_in_mobile_state_tip" : "cocosplay_loading_tip"));
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnButtonClickListener {
        void onBtnRightClick(View v);

        void onBtnLeftClick(View v);
    }
}
