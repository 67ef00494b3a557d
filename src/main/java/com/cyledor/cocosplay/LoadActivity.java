package com.cyledor.cocosplay;

import android.content.Intent;
import android.os.Bundle;

import com.cyledor.cocosplay.host.CocosPlayHostBaseActivity;

/**
 * Host activity for a game whose main activity is an Activity of another kind. Started by
 * CocosPlay, it takes over the runtime's game state; the back key shows the app's dialog on game
 * back when it gave one.
 */
public class LoadActivity extends CocosPlayHostBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("extra.start.form.cocosplay", false)) {
            CocosPlay.setCAppId(intent.getStringExtra("extra.cappid"));
            CocosPlay.initGameState(this, CocosPlay.getBgDrawable(), intent.getIntExtra("extra.game.mode", 0),
                    intent.getStringExtra("extra.package"), intent.getIntExtra("extra.game.version.code", 0),
                    intent.getIntExtra("extra.orientation", 0));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (!DialogManager.showDialogOnGameBack(this)) {
            super.onBackPressed();
        }
    }
}
