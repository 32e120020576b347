// A stand-in for the product's cloud server, for tests and local runs. It answers the requests
// that ImageUploader and DownloadManager make and keeps the pictures and records it receives under
// its data folder. It never grants a licence or an activation: a device-info request gets code
// "200" with an empty licence token, which Activator reads as a refusal, and an activation gets
// "ok":false. JDK only:
//     java stubs/server/cloud/CloudServer.java [port] [dataDir]
// (default port 8080, default dataDir ./cloud-data). Tests start it in-process with start().
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final Object recordLock = new Object();

    private CloudServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "cloud-data");
        CloudServer cloud = start(port, dataDir);
        System.out.println("cloud stand-in listening on " + cloud.url() + ", data in " + cloud.dataDir().getAbsolutePath());
        // The server's dispatcher thread is not a daemon, so the program keeps running.
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks a free port.
     */
    public static CloudServer start(int port, File dataDir) throws IOException {
        File dir = dataDir.getAbsoluteFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "CloudServer-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        CloudServer cloud = new CloudServer(server, executor, dir);
        server.createContext("/", cloud::handle);
        server.setExecutor(executor);
        server.start();
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public File dataDir() {
        return dataDir;
    }

    /**
     * The decoded form fields of each request received at path (e.g. "/token"), oldest first.
     */
    public List<Map<String, String>> requests(String path) {
        synchronized (requests) {
            List<Map<String, String>> list = requests.get(path);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields;
            try {
                fields = "POST".equals(method)
                        ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : parseForm(exchange.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                sendJson(exchange, 400, "{\"ok\":false,\"msg\":\"bad form\"}");
                return;
            }
            synchronized (requests) {
                requests.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(fields));
            }

            if ("POST".equals(method)) {
                switch (path) {
                    case "/token":
                        sendJson(exchange, 200, "{\"ok\":true,\"token\":\"" + randomHex(16) + "\"}");
                        return;
                    case "/device":
                        handleDevice(exchange);
                        return;
                    case "/activation":
                        sendJson(exchange, 200, "{\"ok\":false,\"msg\":\"activation refused\"}");
                        return;
                    case "/picture":
                        handlePicture(exchange, fields);
                        return;
                    case "/record":
                        handleRecord(exchange, fields);
                        return;
                    default:
                        break;
                }
            } else if ("GET".equals(method) && path.startsWith("/model/")) {
                handleModel(exchange, path.substring("/model/".length()));
                return;
            }
            sendJson(exchange, 404, "{\"ok\":false,\"msg\":\"not found\"}");
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, "{\"ok\":false}");
            } catch (IOException | RuntimeException ignored) {
                // the reply had already started
            }
        } finally {
            exchange.close();
        }
    }

    private void handleDevice(HttpExchange exchange) throws IOException {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Code "200" with an empty licence token: Activator clears the engine's expiry and reports 1.
        sendJson(exchange, 200, "{\"data\":{\"code\":\"200\",\"token\":\"\",\"server_date\":\"" + now + "\"}}");
    }

    private void handlePicture(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String sku = fields.get("sku");
        String name = fields.get("name");
        if (!isSafeName(sku) || !isSafeName(name)) {
            sendJson(exchange, 400, "{\"ok\":false,\"msg\":\"bad sku or name\"}");
            return;
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(fields.getOrDefault("image", "").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 400, "{\"ok\":false,\"msg\":\"bad image\"}");
            return;
        }
        File dir = new File(new File(dataDir, "pictures"), sku);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(image);
        }
        sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleRecord(HttpExchange exchange, Map<String, String> fields) throws IOException {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        line.append('\n');
        synchronized (recordLock) {
            try (OutputStream out = new FileOutputStream(new File(dataDir, "records.txt"), true)) {
                out.write(line.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        exchange.getResponseHeaders().set("TIME", fields.getOrDefault("time", ""));
        sendJson(exchange, 200, "{\"ok\":true}");
    }

    private void handleModel(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dataDir, "models"), name);
        if (!isSafeName(name) || !file.isFile()) {
            sendJson(exchange, 404, "{\"ok\":false,\"msg\":\"not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static boolean isSafeName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\")
                && !name.contains("..");
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
