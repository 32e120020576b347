/*
 * Static helpers for the file system: making folders, emptying or deleting whole folder trees,
 * reading and writing UTF-8 text, copying app assets or files to a path, and saving bitmaps as
 * PNG. delete is the recursive core that deleteDirectory and clearDirectory build on. copyAsset
 * and copyFile each open their source and hand it to the private copy, which owns and closes the
 * destination. Callers get false or null on failure rather than an exception, and every stream is
 * closed by try-with-resources.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Makes the folder of the path and every missing parent.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // isDirectory is checked first so that a folder that already exists counts as success,
        // since mkdirs returns false when it had nothing to make.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    /**
     * Deletes everything in the folder and keeps the folder.
     */
    public static void clearDirectory(String path) {
        // listFiles gives null when the path is not a folder or cannot be listed, so a missing
        // folder is quietly left as it is.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        // A plain file lists as null and goes straight to its own delete. A folder's children go
        // first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures among the children are not reported, so the result only says whether this file
        // or folder itself was removed.
        return file.delete();
    }

    /**
     * A null path deletes nothing.
     */
    public static boolean deleteFile(String path) {
        // Unlike delete this does not recurse, so a folder that still holds anything stays and the
        // result is false.
        return path != null && new File(path).delete();
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public static List<String> readLines(File file) {
        // The bytes are always decoded as UTF-8, whatever the platform default. An empty file
        // gives an empty list, not null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeText(File file, String text) {
        // FileOutputStream truncates an existing file, so the text replaces the old content
        // instead of being appended.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyAsset(Context context, String name, String path) {
        // The try closes the asset stream, while copy opens and closes the destination itself.
        try (InputStream in = context.getAssets().open(name)) {
            return copy(in, path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from)) {
            return copy(in, to);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at the
     * end of the stream.
     */
    private static boolean copy(InputStream in, String to) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        // Any read or write error escapes as IOException, so true is reached only once every byte
        // has been written and the file closed.
        return true;
    }

    /**
     * Written as PNG, the format of the pictures' names.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless and ignores the quality of 100, and the result is compress's own
            // success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
