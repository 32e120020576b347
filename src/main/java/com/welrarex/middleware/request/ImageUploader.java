/*
 * Sends every cloud request as a form POST and reports the reply to a RequestHandler. Each public
 * method fills an ordered field map, builds the URL from serverUrl at call time and queues a job.
 * The job calls onStart, lets execute do the HTTP exchange and the reporting, and ends with
 * onFinish in a finally block. Only the picture upload differs: it reads and encodes its file
 * inside the job before building the fields. All methods are static and share one three-thread
 * pool and one server address.
 */
package com.welrarex.middleware.request;

import android.util.Log;

import com.welrarex.middleware.Action;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.utils.SystemInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud client. Every call returns at once: the request runs on a small pool of daemon
 * threads, and the handler (which may be null) is called on that thread: onStart, then
 * onSuccess and onSuccessWithHeaders for a 2xx reply or onFailure otherwise, then onFinish.
 * Requests are POSTed as application/x-www-form-urlencoded (UTF-8) and the body is passed on as a
 * String.
 */
public class ImageUploader {
    private static final String TAG = "ImageUploader";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Volatile so a setServerUrl on one thread reaches buildUrl on any other; each request keeps
     * the address read when it was queued.
     */
    private static volatile String serverUrl = BuildConfig.SERVER_URL;

    /**
     * At most three requests run together and later ones wait, so replies can arrive in a
     * different order from the calls.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageUploader-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Asks for a token: POST /token with serial and action (the Action name, e.g. TOKEN_DEVICE).
     * Reported as the given action.
     */
    public static void postAction(String serial, Action action, RequestHandler handler) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("serial", serial);
        // A null action is sent as an empty field, because encodeForm turns null values into "",
        // and is reported back as null.
        fields.put("action", action == null ? null : action.name());
        post("/token", fields, action, handler);
    }

    /**
     * Sends the device info: POST /device, reported as DEVICE_INFO.
     */
    public static void postRequest(String token, String serial, String appVersion, String vid, String pid,
                                   RequestHandler handler) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("token", token);
        fields.put("serial", serial);
        fields.put("app_version", appVersion);
        fields.put("vid", vid);
        fields.put("pid", pid);
        post("/device", fields, Action.DEVICE_INFO, handler);
    }

    /**
     * Sends an activation code: POST /activation, reported as ACTIVATION.
     */
    public static void postActivation(String token, String serial, String code, String storeName,
                                      String phone, String userName, RequestHandler handler) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("token", token);
        fields.put("serial", serial);
        fields.put("code", code);
        fields.put("store_name", storeName);
        fields.put("phone", phone);
        fields.put("user_name", userName);
        post("/activation", fields, Action.ACTIVATION, handler);
    }

    public static void upload(String sku, String serial, String path, boolean learned) {
        upload(sku, serial, path, learned, null);
    }

    /**
     * Uploads a picture: POST /picture, reported as UPLOAD_PICTURE. The file is read on the
     * background thread, so the caller may still be writing it when this returns. A file that
     * cannot be read is reported through onFailure.
     */
    public static void upload(final String sku, final String serial, final String path, final boolean learned,
                              final RequestHandler handler) {
        // The URL is built on the caller's thread, so a setServerUrl made after this call does not
        // move the upload.
        final String url = buildUrl("/picture");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notifyStart(handler);
                try {
                    // A null path skips reading and goes straight to onFailure. The whole file is
                    // held in memory as Base64 text and again as form bytes.
                    String image = path == null ? null : SystemInfoUtils.readFileBase64(new File(path));
                    if (image == null) {
                        notifyFailure(handler, url, Action.UPLOAD_PICTURE,
                                new RequestError(new IOException("cannot read " + path)));
                        return;
                    }
                    Map<String, String> fields = new LinkedHashMap<>();
                    fields.put("sku", sku);
                    fields.put("serial", serial);
                    fields.put("learned", String.valueOf(learned));
                    // Sends only the last path component, e.g. /sdcard/a/b.jpg gives b.jpg.
                    fields.put("name", new File(path).getName());
                    fields.put("image", image);
                    execute(url, fields, Action.UPLOAD_PICTURE, handler);
                } finally {
                    // Also runs after the failure return, so onFinish follows every onStart.
                    notifyFinish(handler);
                }
            }
        });
    }

    /**
     * Uploads one day's usage record: POST /record, reported as UPLOAD_RECORD. The server echoes
     * the accepted time in the TIME reply header.
     */
    public static void upload(String token, String time, String serial, int skuCount, int trc, int tsrc,
                              int count, int success, RequestHandler handler) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Fields go out in insertion order, e.g. token=…&time=…&serial=…, with the numbers sent as
        // decimal text.
        fields.put("token", token);
        fields.put("time", time);
        fields.put("serial", serial);
        fields.put("sku_count", String.valueOf(skuCount));
        fields.put("trc", String.valueOf(trc));
        fields.put("tsrc", String.valueOf(tsrc));
        fields.put("count", String.valueOf(count));
        fields.put("success", String.valueOf(success));
        post("/record", fields, Action.UPLOAD_RECORD, handler);
    }

    private static void post(final String path, final Map<String, String> fields, final Action action,
                             final RequestHandler handler) {
        final String url = buildUrl(path);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notifyStart(handler);
                try {
                    execute(url, fields, action, handler);
                } finally {
                    notifyFinish(handler);
                }
            }
        });
    }

    private static String buildUrl(String path) {
        String base = serverUrl;
        if (base == null) {
            base = "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    /**
     * Runs one request on the calling thread and reports its result (not onStart/onFinish).
     */
    @SuppressWarnings("unchecked")
    private static void execute(String url, Map<String, String> fields, Action action, RequestHandler handler) {
        int status;
        String body;
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        HttpURLConnection connection = null;
        try {
            // The whole form is encoded first because setFixedLengthStreamingMode needs its byte
            // length before the body is written.
            byte[] form = encodeForm(fields).getBytes(StandardCharsets.UTF_8);
            // A URL that is not http or https makes this cast throw ClassCastException, which the
            // catch below reports as a failure.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A fixed length sends Content-Length and streams the body instead of buffering it
            // inside the connection.
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form);
            } finally {
                out.close();
            }
            status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // A non-2xx body comes from the error stream, which can be null; readStream then
            // returns an empty string.
            body = readStream(ok ? connection.getInputStream() : connection.getErrorStream());
            // Headers are copied, first value only, because the connection is disconnected before
            // the handler runs. The status line's null key is skipped, and the case-insensitive
            // TreeMap lets a handler find TIME under any spelling.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O error, timeout or runtime exception ends here with a single onFailure and no
            // success call.
            Log.e(TAG, "request failed: " + url, e);
            notifyFailure(handler, url, action, new RequestError(e));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Only 2xx counts as success; both success methods are called, the plain one first.
        if (status >= 200 && status < 300) {
            if (handler != null) {
                handler.onSuccess(body, action);
                handler.onSuccessWithHeaders(body, action, headers);
            }
        } else {
            Log.e(TAG, "request refused: " + url + " status " + status);
            RequestError error = new RequestError(status);
            error.parseBody(body);
            notifyFailure(handler, url, action, error);
        }
    }

    private static String encodeForm(Map<String, String> fields) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Null values become empty strings. URLEncoder turns spaces into + and reserved
            // characters into %XX, e.g. "a b&c" becomes "a+b%26c".
            String value = entry.getValue() == null ? "" : entry.getValue();
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return builder.toString();
    }

    private static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * The notify helpers turn a null handler into a no-op.
     */
    private static void notifyStart(RequestHandler handler) {
        if (handler != null) {
            handler.onStart();
        }
    }

    private static void notifyFailure(RequestHandler handler, String url, Action action, RequestError error) {
        if (handler != null) {
            handler.onFailure(url, action, error);
        }
    }

    private static void notifyFinish(RequestHandler handler) {
        if (handler != null) {
            handler.onFinish();
        }
    }
}
