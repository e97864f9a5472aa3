package plugin.storage;

import android.content.Context;
import android.os.Environment;

import com.beldetia.purecam.driving.VideoDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: names and folders for new pictures, copies, and media-store scans.
 */
public class FileManager {

    /** A name of the prefix and the time, as <prefix>_yyyyMMdd_HHmmss_. */
    public static String createFileName(String prefix) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + "_" + time + "_";
    }

    /** The app's own pictures folder, made when missing. */
    public static File getPictureFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null && !dir.exists()) dir.mkdirs();
        return dir;
    }

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public static void scanMedia(Context context, String filePath) {
        VideoDecoder.scanMedia(context, filePath);
    }

    /** Scans every file of a folder, so the media store lists what was written there. */
    public static void scanFileDir(Context context, String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) scanMedia(context, file.getAbsolutePath());
        }
    }
}
