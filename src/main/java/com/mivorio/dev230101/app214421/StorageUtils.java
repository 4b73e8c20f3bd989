package com.mivorio.dev230101.app214421;

import android.os.Environment;

/**
 * External storage checks.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return True if external storage is mounted for reading and writing
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
