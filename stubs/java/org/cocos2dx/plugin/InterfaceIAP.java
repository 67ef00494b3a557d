package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * Stand-in for the plug-in framework's IAP plug-in contract (the framework is the game's host and
 * is not rebuilt): the methods an IAP plug-in overrides.
 */
public interface InterfaceIAP {

    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> info);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
