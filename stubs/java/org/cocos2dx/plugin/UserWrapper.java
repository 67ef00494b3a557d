package org.cocos2dx.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the plug-in framework's UserWrapper (not rebuilt), which hands a user plug-in's
 * results to the game: it prints each result and keeps it in {@link #results} as "code msg".
 */
public class UserWrapper {

    public static final List<String> results = new CopyOnWriteArrayList<String>();

    public static void onActionResult(InterfaceUser plugin, int code, String msg) {
        System.out.println("UserWrapper.onActionResult " + code + " " + msg);
        results.add(code + " " + msg);
    }
}
