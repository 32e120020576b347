/*
 * Packs files and folder trees into a zip and unpacks a zip under a target folder. zip passes each
 * given file to the recursive add. add writes a folder as its own entry ending in "/" and then
 * writes its children under the folder's path. unzip reverses this entry by entry and refuses any
 * name that resolves outside the target. Both share the private copy, which moves bytes without
 * closing either stream.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Each file or folder is stored under its own name, a folder with everything in it.
     */
    public static void zip(List<File> files, File destination) throws IOException {
        // Closing the ZipOutputStream at the end of the try writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination))) {
            for (File file : files) {
                // Only each input's own name is used, so two inputs with the same name give a
                // duplicate entry and ZipOutputStream throws a ZipException.
                add(out, file, file.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        // A non-null listing marks a folder. Even an empty folder gets its own entry, so it still
        // exists after unzip.
        File[] children = file.listFiles();
        if (children != null) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (File child : children) {
                // Entry names always join with "/", as zip requires, never with File.separator.
                add(out, child, name + "/" + child.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            out.closeEntry();
        }
    }

    /**
     * An entry that would land outside the target folder fails the whole unzip.
     */
    public static void unzip(File zip, File target) throws IOException {
        // The trailing separator makes the prefix test exact. With the target /data/out, an entry
        // that resolves to /data/outside fails because it does not start with /data/out/. An entry
        // naming the target itself fails as well.
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." and links, so "../x" under /data/out becomes
                // /data/x and throws before that entry is written. Earlier entries stay on disk.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // The parent is made here because a file's entry may come before its folder's
                    // entry, or without one at all.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // ZipInputStream.read stops at the end of the current entry, so copy
                        // writes only this entry's bytes.
                        copy(in, out);
                    }
                }
            }
        }
    }

    /**
     * Neither stream is closed here, because the zip streams must stay open for the entries that
     * follow.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }
}
