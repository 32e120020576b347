/*
 * Runs one shell command and collects its standard output as text. run starts the process with
 * stdin closed, drains stderr on a daemon thread and polls for exit through waitFor. Stdout is
 * read into the result only after a zero exit within the time limit. The process is destroyed at
 * the end on every path.
 */
package com.welrarex.middleware.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ShellCommand {

    public static class ShellResult {
        /**
         * What the command printed, trimmed; null when it failed or printed nothing.
         */
        public String output;
    }

    /**
     * Runs the command through sh, or through su when root is asked for. A command that has not
     * ended within five seconds is stopped and counts as failed.
     */
    public static ShellResult run(String command, boolean root) {
        ShellResult result = new ShellResult();
        Process process = null;
        try {
            process = new ProcessBuilder(root ? "su" : "sh", "-c", command).start();
            // Closing stdin means a command that reads input sees end of stream at once instead of
            // hanging until the timeout.
            process.getOutputStream().close();
            discard(process.getErrorStream());
            // A timeout or a non-zero exit leaves output null. exitValue cannot throw here,
            // because waitFor returns true only after exitValue has already returned once.
            if (waitFor(process, 5000) && process.exitValue() == 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // trim drops the trailing newline most commands print, so "abc\n" becomes "abc".
                // Output that is only whitespace becomes null, the same as no output.
                String text = out.toString(StandardCharsets.UTF_8.name()).trim();
                result.output = text.isEmpty() ? null : text;
            }
        } catch (Exception e) {
            // Any failure to start, read or wait, including an interruption of the wait, reports
            // as null output.
            result.output = null;
        } finally {
            if (process != null) {
                // This runs on success as well, so no process outlives run.
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Reads and drops what the command writes to the stream on a thread of its own, so that the
     * command never waits on it. It ends when the stream closes.
     */
    private static void discard(final InputStream in) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                while (in.read(buffer) >= 0) {
                    // dropped
                }
            } catch (IOException ignored) {
                // closed by destroy()
            }
        });
        // The thread is a daemon, so a reader still blocked on the stream does not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Whether the process ends within the time. Process.waitFor with a timeout needs SDK 26.
     */
    private static boolean waitFor(Process process, long millis) throws InterruptedException {
        // exitValue throws IllegalThreadStateException while the process runs, so the loop polls
        // it every 10 ms. With 5000 ms that is at most about 500 sleeps before false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException running) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                Thread.sleep(10);
            }
        }
    }
}
