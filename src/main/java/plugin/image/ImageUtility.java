package plugin.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import util.base.Util;

/**
 * Bitmap helpers for pictures shown in the app.
 */
public class ImageUtility {
    /*== METHOD SCOPE ==========================================================================*/

    /**
     * A copy of the bitmap with its corners rounded by the given radius in pixels; the corners
     * are transparent.
     */
    public static Bitmap getRoundRectBitmap(Bitmap bitmap, float radius) {
        return Util.getRoundedCornerBitmap(bitmap, radius);
    }

    /**
     * A BitmapDrawable gives its own bitmap. Any other drawable, or a BitmapDrawable whose file
     * could not be decoded, is drawn at its intrinsic size onto a new bitmap; a drawable without
     * an intrinsic size (a colour, or an undecodable file) becomes a 1x1 bitmap.
     */
    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
