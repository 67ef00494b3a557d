/*
 * Declares one permission name as a string constant.
 */
package com.cyledor.cocosplay.lampstand;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String DEVICE_STATE="com.ut.permission.DEVICE_STATE";
    }
}
