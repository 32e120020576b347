package com.welrarex.middleware.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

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
            process = new ProcessBuilder(root ? "su" : "sh", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                String text = out.toString(StandardCharsets.UTF_8.name()).trim();
                result.output = text.isEmpty() ? null : text;
            }
        } catch (Exception e) {
            result.output = null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
