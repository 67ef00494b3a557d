/*
 * Contract the host context implements so CocoWrapper can hand it developer info.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface CocoInit {

    /**
     * @param cpInfo  开发者信息
     */
    public void CocoInitialize(Hashtable<String, String> cpInfo);
}
