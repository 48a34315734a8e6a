// Stand-in for PictureFileUtils (com.luck.picture.lib.tools): clears PictureSelector's cache folder.
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public class PictureFileUtils {

    /** Deletes the copies PictureSelector made in <cacheDir>/picture_selector. */
    public static void deleteCacheDirFile(Context context) {
        File[] files = new File(context.getCacheDir(), "picture_selector").listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
