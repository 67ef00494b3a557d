/*
 * Persists float-window settings in a private SharedPreferences file named by SETTING_NAME. The
 * file is opened through JoySystem's context when the lazily created singleton is first built.
 * Each getter reads one key with a fixed default, and each setter writes that key with commit(),
 * which blocks until the write finishes. No values are cached, so every read goes to the
 * preferences object.
 */
package joy.sdk.floatutil;

import android.content.Context;
import android.content.SharedPreferences;

import joy.sdk.JoySystem;

public final class Config {

    public static final String SETTING_NAME = "punchbox_float_app_config";

    /**
     * The only state held; every accessor goes through it.
     */
    private SharedPreferences sp;

    public static final String KEY_WHITE_LIST_UPDATE_TIME = "key_white_list_update_time";
    public static final String KEY_WHITE_LIST_LOCAL_UPDATE_TIME = "key_white_list_local_update_time";
    public static final String KEY_WHITE_LIST_DB_INIT = "key_white_list_db_init";
    public static final String KEY_COCO_ASSIST_LAND_X = "key_coco_assist_land_x";
    public static final String KEY_COCO_ASSIST_LAND_Y = "key_coco_assist_land_y";
    public static final String KEY_COCO_ASSIST_PORT_X = "key_coco_assist_port_x";
    public static final String KEY_COCO_ASSIST_PORT_Y = "key_coco_assist_port_y";

    private Config() {
        sp = JoySystem.getContext().getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
    }

    private static Config config;

    /**
     * Built on the first call. JoySystem.getContext() must already return a usable context then,
     * because the constructor opens the preferences file with it.
     */
    public static Config getInstance() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public long getWhiteListUpdateTime() {
        // A result of -1 means no time was ever stored, so callers can tell "never set" from a
        // real timestamp.
        return sp.getLong(KEY_WHITE_LIST_UPDATE_TIME, -1);
    }

    public void setWhiteListUpdateTime(long updateTime) {
        sp.edit().putLong(KEY_WHITE_LIST_UPDATE_TIME, updateTime).commit();
    }

    public long getWhiteListLocalUpdateTime() {
        return sp.getLong(KEY_WHITE_LIST_LOCAL_UPDATE_TIME, -1);
    }

    public void setWhiteListLocalUpdateTime(long updateTime) {
        sp.edit().putLong(KEY_WHITE_LIST_LOCAL_UPDATE_TIME, updateTime).commit();
    }

    public boolean isWhiteDbInited() {
        return sp.getBoolean(KEY_WHITE_LIST_DB_INIT, false);
    }

    public void setWhiteDbInited(boolean hasInit) {
        sp.edit().putBoolean(KEY_WHITE_LIST_DB_INIT, hasInit).commit();
    }

    public int getCocoAssistLandX() {
        // Coordinates default to 0, so a stored 0 cannot be told apart from a missing value. The
        // land and port keys keep separate x/y pairs.
        return sp.getInt(KEY_COCO_ASSIST_LAND_X, 0);
    }

    public void setCocoAssistLandX(int x) {
        sp.edit().putInt(KEY_COCO_ASSIST_LAND_X, x).commit();
    }

    public int getCocoAssistLandY() {
        return sp.getInt(KEY_COCO_ASSIST_LAND_Y, 0);
    }

    public void setCocoAssistLandY(int y) {
        sp.edit().putInt(KEY_COCO_ASSIST_LAND_Y, y).commit();
    }

    public int getCocoAssistPortX() {
        return sp.getInt(KEY_COCO_ASSIST_PORT_X, 0);
    }

    public void setCocoAssistPortX(int x) {
        sp.edit().putInt(KEY_COCO_ASSIST_PORT_X, x).commit();
    }

    public int getCocoAssistPortY() {
        return sp.getInt(KEY_COCO_ASSIST_PORT_Y, 0);
    }

    public void setCocoAssistPortY(int y) {
        sp.edit().putInt(KEY_COCO_ASSIST_PORT_Y, y).commit();
    }
}
