package com.cyledor.cocosplay;

import android.os.Environment;

/**
 * State of the external storage, where the games are kept.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
