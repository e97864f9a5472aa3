/*
 * Saves a debug message, plus a newline, to DebugUtility.txt in the app's external cache
 * directory, and prints the stack trace on an I/O failure.
 */
package plugin.debug;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugUtility {
    private static final String TAG = "DebugUtility";

    public static void showLog(String message) {
    }

    public static void showLog(String tag, String message) {
    }

    public static void showToast(Context context, String message) {
    }

    public static void saveLogFile(Context context, String message) {
        try {
            message += "\n";
            // Opened without append, so each call replaces the file's previous content with this
            // single message.
            FileOutputStream fileOutputStream = new FileOutputStream(context.getExternalCacheDir() + File.separator + "DebugUtility.txt");
            fileOutputStream.write(message.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
