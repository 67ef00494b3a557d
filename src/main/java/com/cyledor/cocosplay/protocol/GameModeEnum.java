package com.cyledor.cocosplay.protocol;

/**
 * How a game is run: as a trial (demo) or as the full game. The int code is what the game
 * server and the host activities get.
 */
public enum GameModeEnum {
    TRY_FOR_2X(0),
    FULL_FOR_2X(1);

    private final int mode;

    GameModeEnum(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
