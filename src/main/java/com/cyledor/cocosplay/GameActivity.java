package com.cyledor.cocosplay;

import com.cyledor.cocosplay.host.CocosPlayHostBaseActivity;

/**
 * Host activity for a game whose main activity is a Cocos2dxActivity.
 */
public class GameActivity extends CocosPlayHostBaseActivity {
}
