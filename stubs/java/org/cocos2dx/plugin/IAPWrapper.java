package org.cocos2dx.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the plug-in framework's IAPWrapper (not rebuilt), which hands an IAP plug-in's pay
 * results to the game: it prints each result and keeps it in {@link #results} as "code msg".
 */
public class IAPWrapper {

    public static final List<String> results = new CopyOnWriteArrayList<String>();

    public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
        System.out.println("IAPWrapper.onPayResult " + code + " " + msg);
        results.add(code + " " + msg);
    }
}
