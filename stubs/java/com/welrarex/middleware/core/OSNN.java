package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.camera.Nv21ToBitmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for the native recognition engine, which cannot be had here. Its feature is the mean
 * luminance of each cell of a 32x32 grid laid over the crop area (1024 values), minus the mean of
 * those values, divided by their L2 norm (every value is 1/32 when that norm is 0, as for a flat
 * picture). For NV21 the luminance is the unsigned luma plane; for a picture it is
 * 0.299R + 0.587G + 0.114B. A frame and a photo of the same picture therefore come out close
 * (cosine distance near 0), and different pictures far apart. The licence expiry is held here
 * too, but the stand-in cannot decrypt a token, so only a test sets it (expireAt).
 */
public class OSNN {

    private static final int MODEL_VERSION = 230423;
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    private static final int GRID = 32;
    private static final int FEATURE_LENGTH = GRID * GRID;
    /**
     * opticalFlow compares every SAMPLE_STEP-th luma byte.
     */
    private static final int SAMPLE_STEP = 4;
    /**
     * Largest mean absolute luma difference (0 to 255) that still counts as a still frame.
     */
    private static final double STILL_THRESHOLD = 4.0;
    /**
     * Below this L2 norm the centred grid counts as flat (rounding can leave a tiny nonzero norm).
     */
    private static final double FLAT_NORM = 1e-6;

    /**
     * Epoch milliseconds; 0 means none.
     */
    private static volatile long expireTime = 0;

    private int cropX = 0;
    private int cropY = 0;
    private int cropW = FRAME_WIDTH;
    private int cropH = FRAME_HEIGHT;

    private float[] cache;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private byte[] flowFrame;

    public static long getExpireTime() {
        return expireTime;
    }

    /**
     * The real engine decrypts the licence token to get the expiry. The stand-in cannot, so this
     * changes nothing.
     */
    public static void setExpireTime(String token) {
    }

    public static void clearExpireTime() {
        expireTime = 0;
    }

    /**
     * For tests only (they live in this package): sets the expiry that getExpireTime returns.
     */
    static void expireAt(long millis) {
        expireTime = millis;
    }

    public static int version() {
        return MODEL_VERSION;
    }

    public static String getModelName() {
        return "model_" + MODEL_VERSION + BuildConfig.engine.fileSuffix;
    }

    /**
     * Returns 0 when the model file exists and holds at least one byte, else 1.
     */
    public synchronized int init(String modelPath) {
        if (modelPath == null) {
            return 1;
        }
        try (FileInputStream in = new FileInputStream(modelPath)) {
            return in.read() >= 0 ? 0 : 1;
        } catch (IOException e) {
            return 1;
        }
    }

    public synchronized void unInit() {
        recycle();
        flowFrame = null;
    }

    /**
     * Drops the cached frame and feature.
     */
    public synchronized void recycle() {
        cache = null;
        frame = null;
    }

    /**
     * Returns 2 when there is no frame or it is shorter than its luma plane. Otherwise computes the
     * feature (getCache), keeps a copy of the frame (savePhoto) and returns 0.
     */
    public synchronized int getFeature(byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return 2;
        }
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = nv21[i] & 0xff;
        }
        cache = feature(luma, width, height);
        frame = nv21.clone();
        frameWidth = width;
        frameHeight = height;
        return 0;
    }

    /**
     * The feature of the last frame, or null before any.
     */
    public synchronized float[] getCache() {
        return cache;
    }

    /**
     * Returns 1 when the file does not decode (or out cannot hold the feature), else writes the
     * feature of the picture, scaled to 640x480, into out and returns 0.
     */
    public synchronized int getPhotoFeature(String path, float[] out) {
        if (path == null || out == null || out.length < FEATURE_LENGTH) {
            return 1;
        }
        // decodeStream over a plain FileInputStream rather than decodeFile, whose descriptor
        // handling needs java.io opened to reflection on a desktop JVM.
        Bitmap decoded;
        try (InputStream in = new FileInputStream(path)) {
            decoded = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return 1;
        }
        if (decoded == null) {
            return 1;
        }
        Bitmap bitmap = decoded;
        if (decoded.getWidth() != FRAME_WIDTH || decoded.getHeight() != FRAME_HEIGHT) {
            bitmap = Bitmap.createScaledBitmap(decoded, FRAME_WIDTH, FRAME_HEIGHT, true);
        }
        int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
        bitmap.getPixels(pixels, 0, FRAME_WIDTH, 0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        if (bitmap != decoded) {
            bitmap.recycle();
        }
        decoded.recycle();
        int[] luma = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = Math.round(0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff));
        }
        System.arraycopy(feature(luma, FRAME_WIDTH, FRAME_HEIGHT), 0, out, 0, FEATURE_LENGTH);
        return 0;
    }

    /**
     * Writes the last frame as a PNG. Returns false when there is no frame or the file cannot be
     * written; no folder is created.
     */
    public synchronized boolean savePhoto(String path) {
        if (frame == null || path == null) {
            return false;
        }
        Bitmap bitmap = new Nv21ToBitmap(null).convert(frame, frameWidth, frameHeight, null);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Sets the area, in 640x480 frame coordinates, that the feature is taken from. Returns false
     * (and keeps the old area) when w or h is not positive.
     */
    public synchronized boolean setCropArea(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        cropX = x;
        cropY = y;
        cropW = w;
        cropH = h;
        return true;
    }

    /**
     * True when the frame barely differs from the one passed before: the mean absolute difference
     * of sampled luma bytes is under STILL_THRESHOLD. The first frame after a reset gives false.
     * The frame is kept for the next call.
     */
    public synchronized boolean opticalFlow(byte[] nv21) {
        if (nv21 == null || nv21.length == 0) {
            return false;
        }
        byte[] previous = flowFrame;
        flowFrame = nv21.clone();
        if (previous == null || previous.length != nv21.length) {
            return false;
        }
        // The luma plane is the first two thirds of an NV21 frame.
        int lumaLength = Math.max(1, nv21.length * 2 / 3);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < lumaLength; i += SAMPLE_STEP) {
            sum += Math.abs((nv21[i] & 0xff) - (previous[i] & 0xff));
            count++;
        }
        return (double) sum / count < STILL_THRESHOLD;
    }

    public synchronized void resetOpticalFlow() {
        flowFrame = null;
    }

    /**
     * The crop area, given in 640x480 coordinates, is scaled to the image size and clipped to it;
     * an area left empty falls back to the whole image. Each grid cell covers at least one pixel.
     */
    private float[] feature(int[] luma, int width, int height) {
        int left = clip(cropX * (long) width / FRAME_WIDTH, width);
        int top = clip(cropY * (long) height / FRAME_HEIGHT, height);
        int right = clip((cropX + (long) cropW) * width / FRAME_WIDTH, width);
        int bottom = clip((cropY + (long) cropH) * height / FRAME_HEIGHT, height);
        if (right <= left || bottom <= top) {
            left = 0;
            top = 0;
            right = width;
            bottom = height;
        }
        int areaW = right - left;
        int areaH = bottom - top;

        double[] values = new double[FEATURE_LENGTH];
        double mean = 0;
        for (int row = 0; row < GRID; row++) {
            int y0 = Math.min(top + row * areaH / GRID, bottom - 1);
            int y1 = Math.max(y0 + 1, top + (row + 1) * areaH / GRID);
            for (int col = 0; col < GRID; col++) {
                int x0 = Math.min(left + col * areaW / GRID, right - 1);
                int x1 = Math.max(x0 + 1, left + (col + 1) * areaW / GRID);
                long sum = 0;
                for (int y = y0; y < y1; y++) {
                    int offset = y * width;
                    for (int x = x0; x < x1; x++) {
                        sum += luma[offset + x];
                    }
                }
                double value = (double) sum / ((long) (y1 - y0) * (x1 - x0));
                values[row * GRID + col] = value;
                mean += value;
            }
        }
        mean /= FEATURE_LENGTH;

        double norm = 0;
        for (int i = 0; i < FEATURE_LENGTH; i++) {
            values[i] -= mean;
            norm += values[i] * values[i];
        }
        norm = Math.sqrt(norm);

        float[] feature = new float[FEATURE_LENGTH];
        for (int i = 0; i < FEATURE_LENGTH; i++) {
            feature[i] = norm < FLAT_NORM ? 1f / GRID : (float) (values[i] / norm);
        }
        return feature;
    }

    private static int clip(long value, int max) {
        return (int) Math.max(0, Math.min(value, max));
    }
}
