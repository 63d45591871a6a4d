/*
 * Returns the external storage's public Download folder, calling mkdirs first when it is absent;
 * the File is returned whether or not creating the folder succeeded.
 */
package com.dorrilia.mwg.util;

import android.os.Environment;

import java.io.File;

/**
 * Where downloads are written: the external storage's public Download folder.
 */
public class DownloadStorage {

    /**
     * @return The download folder, created when absent.
     */
    public static File getDownloadDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
