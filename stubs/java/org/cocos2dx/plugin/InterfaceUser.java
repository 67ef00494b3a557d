package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * Stand-in for the plug-in framework's user plug-in contract (the framework is the game's host and
 * is not rebuilt): the methods a user plug-in overrides.
 */
public interface InterfaceUser {

    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void login();

    void logout();

    boolean isLogined();

    String getSessionID();

    void setDebugMode(boolean debug);

    String getPluginVersion();

    String getSDKVersion();
}
