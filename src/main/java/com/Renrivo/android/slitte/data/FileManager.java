/*
 * Builds local image paths, one folder per image type under the app's internal files directory;
 * nothing is created on disk.
 */
package com.Renrivo.android.slitte.data;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;

import java.io.File;

public class FileManager {

    /**
     * Local path of an image of the given type: {@code <filesDir>/<type folder>/<fileName>}.
     */
    public static String getImagePath(Context context, eImageTypes type, String fileName) {
        // A null context falls back to the app context.
        Context usedContext = context != null ? context : SlitteApp.Companion.getAppContext();
        File folder = new File(usedContext.getFilesDir(), type.folder);
        // For example, BackgroundImage with "a.png" gives <filesDir>/background/a.png.
        return new File(folder, fileName).getAbsolutePath();
    }

    public enum eImageTypes {
        BackgroundImage("background");

        private final String folder;

        eImageTypes(String folder) {
            this.folder = folder;
        }
    }
}
