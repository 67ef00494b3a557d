package com.cyledor.cocosplay;

import android.os.Environment;

/**
 * State of the external storage, where the games are kept.
 */
final class StorageUtils2 {
    private StorageUtils2() {
    }

    static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
