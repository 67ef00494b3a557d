package com.cyledor.cocosplay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyledor.cocosplay.protocol.CocosProtocolController;

/**
 * The game channel: the game server's page of the channel's games, opened in the browser.
 */
final class ChannelEntry {
    private ChannelEntry() {
    }

    static void enter(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CocosProtocolController.getChannelUrl(context)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
