/*
 * Turns an NV21 camera frame into ARGB pixels. convert checks the arguments, toArgb computes one
 * int per pixel from its luma byte and the chroma pair it shares with its neighbours, and
 * setPixels writes the result into the given bitmap or a new one.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Converts NV21 frames to ARGB_8888 bitmaps in plain Java, with the full-range BT.601 (JFIF)
 * formulas. For example a pixel with Y 200 and U = V = 128 becomes the grey 0xFFC8C8C8.
 */
public class Nv21ToBitmap {

    /**
     * The context is not needed by the Java conversion; it is accepted so the constructor stays
     * the one callers use.
     */
    public Nv21ToBitmap(Context context) {
    }

    /**
     * Returns null when there is no frame (nv21 null), the size is not positive, nv21 holds fewer
     * than width * height luma bytes, or into is given but is recycled, immutable or not
     * width x height. A frame without its full chroma plane is converted with neutral chroma where
     * it is missing. Otherwise the pixels are written to into, or to a new mutable bitmap, which
     * is returned.
     */
    public Bitmap convert(byte[] nv21, int width, int height, Bitmap into) {
        // Only the luma plane has to be complete; the chroma plane that follows it may be short.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return null;
        }
        // A target that does not fit is refused rather than resized, so the caller's bitmap object
        // is never swapped for another.
        if (into != null && (into.isRecycled() || !into.isMutable()
                || into.getWidth() != width || into.getHeight() != height)) {
            return null;
        }
        int[] argb = toArgb(nv21, width, height);
        Bitmap bitmap = into != null ? into : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int[] toArgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int y = 0; y < height; y++) {
            // Each chroma row (V then U, interleaved) serves two luma rows.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // The & 0xff reads the byte as unsigned, e.g. -56 becomes 200.
                int luma = nv21[y * width + x] & 0xff;
                // Clearing the low bit pairs the columns, so x 4 and x 5 share one V,U pair; e.g.
                // width 4, y 3, x 3 gives 16 + 4 + 2 = 22.
                int uvIndex = uvRow + (x & ~1);
                int v = uvIndex < nv21.length ? (nv21[uvIndex] & 0xff) - 128 : 0;
                int u = uvIndex + 1 < nv21.length ? (nv21[uvIndex + 1] & 0xff) - 128 : 0;
                // E.g. Y 100, V 228, U 128 gives r 240, g 29, b 100, that is 0xFFF01D64.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(float value) {
        int rounded = Math.round(value);
        // Rounds, then pins to 0..255; e.g. 390.2 becomes 255 and -12.6 becomes 0.
        return rounded < 0 ? 0 : Math.min(rounded, 255);
    }
}
