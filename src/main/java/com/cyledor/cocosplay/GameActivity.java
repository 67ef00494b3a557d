package com.cyledor.cocosplay;

/**
 * Host activity for a game whose main activity is a Cocos2dxActivity.
 */
public class GameActivity extends LoadActivity {
}
