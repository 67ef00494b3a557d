package com.cyledor.cocosplay.utils;

import com.cyledor.cocosplay.protocol.GameModeEnum;

/**
 * A game as the game server describes it.
 */
public class GameInfo {
    public String mPackageName;
    public String mGameName;
    public int mGameVersionCode;
    /** An ActivityInfo.SCREEN_ORIENTATION_* value. */
    public int mOrientation;
    public GameModeEnum mGameMode;
    public String mIconLink;
    /** Where the game's APK is downloaded from. */
    public String mFullGameDownloadUrl;
}
