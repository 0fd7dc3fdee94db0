package app.util;

import android.app.ActivityThread;
import android.content.Context;

/** The app's folders and files (run records, tracks, photos), kept under the app's files dir. */
public class FilePaths {
    public static final String baseDir = ActivityThread.currentApplication().getFilesDir().getPath() + "/hongqingting";
    public static final String photoDir = baseDir + "/photo";
    public static final String recordFile = baseDir + "/record.txt";

    public static String getPath(Context context, String name) {
        return context.getFilesDir().getPath() + "/hongqingting/" + name;
    }
}
