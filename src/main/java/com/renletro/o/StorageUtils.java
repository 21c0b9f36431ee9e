/*
 * Finds the folder for crash logs on external storage and creates it when it is missing.
 */
package com.renletro.o;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The crash log folder on external storage, created on demand; null when storage is not
     * mounted.
     */
    public static File getLogDir() {
        // Any state other than mounted, read-only included, gives null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "sunrise" + File.separator + "crash");
        dir.mkdirs();
        return dir;
    }
}
