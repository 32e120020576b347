/*
 * Logs each line to Logcat and, while saving is on, also appends it with a timestamp to a file
 * under the app's external files directory. A lazily created singleton holds a single PrintWriter:
 * init deletes old files and opens a new one, and saveLogcat closes it. Writing, init and
 * saveLogcat all synchronize on the instance, so they don't interleave. Calls made on the main
 * thread hand the file write to another thread, keeping file I/O off the UI looper.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class LogcatManager {
    private static LogcatManager instance;

    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    /**
     * Defaults to true; turning it off before init means no directory is created and no file is
     * opened.
     */
    private boolean saveToFile = true;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized writeLine.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PrintWriter writer;

    private LogcatManager() {
    }

    /**
     * Lines with save false, such as the middleware info, still reach Logcat but are never written
     * to the file.
     */
    private void log(final String log, final boolean save) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        Log.e("LogcatManager", log);
        if (!saveToFile) {
            return;
        }
        // Checks whether the caller is on the main thread, so disk writes there are handed off and
        // the UI thread never blocks on them.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    writeLine(log, save);
                }
            });
        } else {
            writeLine(log, save);
        }
    }

    private synchronized void writeLine(String log, boolean save) {
        // Each line is the timestamp, three spaces, then the message.
        String line = String.format("%s   %s", dateFormat.format(new Date()), log);
        // writer is null before init, after saveLogcat, or after a failed open, and in those cases
        // the line is dropped.
        if (save && writer != null) {
            writer.println(line);
            writer.flush();
        }
    }

    public void setSaveToFile(boolean save) {
        saveToFile = save;
    }

    public synchronized void init(Context context) {
        if (saveToFile) {
            File file = new File(context.getExternalFilesDir(null), "logcat");
            FileUtils.createDirectory(file.getPath());
            // listFiles returns null if the directory cannot be read. Files are named by their
            // creation time, so sorted by name the oldest come first: with 12, 0 to 2 are deleted.
            File[] files = file.listFiles();
            if (files != null) {
                Arrays.sort(files);
            }
            // drop older log files, keeping the last nine listed
            for (int i = 0; files != null && i < files.length - 9; i++) {
                files[i].delete();
            }
            try {
                // Each init closes the previous file and opens a new one named by the current time
                // in milliseconds. An IOException leaves writer unset, so later lines reach Logcat
                // only.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(file, String.valueOf(System.currentTimeMillis())))));
                // Closes the previous writer before the new one is assigned, so only one file is
                // open at a time.
                saveLogcat();
                this.writer = writer;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void printLogcat(String log) {
        log(log, true);
    }

    public void printMiddlewareInfo(MiddlewareInfo info) {
        if (info != null) {
            StringBuilder text = new StringBuilder();
            text.append("\n中间件:OsMiddleware v").append(info.getVer()).append("\n");
            text.append("是否已激活:").append(info.isActivator() ? "是" : "否").append("\n");
            Date date = new Date(info.getExpireTime());
            // The expiry is taken as epoch milliseconds and shown as a day only.
            text.append("过期时间:").append(new SimpleDateFormat("yyyy-MM-dd").format(date)).append("\n");
            text.append("固件版本:").append(info.getFirmware()).append("\n");
            text.append("CPU架构:").append(info.getCpuArch()).append("\n");
            text.append("api:").append(info.getSdk()).append("\n");
            text.append("特征值数量:").append(info.getFeatureCount()).append("\n");
            log(text.toString(), false);
        }
    }

    /**
     * String.format throws if the pattern doesn't match the arguments, before anything is logged.
     */
    public void printLogcat(String log, Object... args) {
        printLogcat(String.format(log, args));
    }

    public synchronized void saveLogcat() {
        if (writer != null) {
            // Clearing the reference after close stops writeLine from using a closed writer.
            writer.close();
            writer = null;
        }
    }
}
