/*
 * Drives the library's licence, activation and upload jobs against the base class's CloudServer,
 * or against small local HTTP servers, then checks the onInit codes, what the server received and
 * the RECORD row. Each test starts the library with start(), which returns the first onInit code,
 * and reads every later code in order with nextInit(), because each licence query or activation
 * ends in one more onInit. The URL given to ImageUploader decides where every request goes, so
 * tests that point it at an unbound port exercise the offline paths.
 */
package com.welrarex.middleware.core;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.request.ImageUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest extends MiddlewareTestBase {

    @Test
    public void offlineStartWithoutExpiryReports4() throws Exception {
        // No expiry is set and nothing answers, so the test expects code 4 and a library that is
        // not ready.
        ImageUploader.setServerUrl(deadServer());
        assertEquals(4, start(false));
        assertFalse(Middleware.isReady());
    }

    @Test
    public void offlineStartBehindLicenceLoads() throws Exception {
        ImageUploader.setServerUrl(deadServer());
        assertEquals(0, start(true));
        assertEquals(1, events.beginLoads);
        assertTrue(Middleware.isReady());
    }

    @Test
    public void activationIsRefusedWithWhatWasSent() throws Exception {
        start(false);
        AppPreferences.putString("STORE_NAME", "Corner Shop");
        AppPreferences.putString("PHONE_NUMBER", "5550100");
        AppPreferences.putString("USER_NAME", "Ann");
        middleware.activationDevice("ACT-42");
        assertEquals(7, nextInit());
        // Index 1 is the second /token request; the first was sent earlier, during start().
        assertEquals("TOKEN_ACTIVATION", cloud.requests("/token").get(1).get("action"));
        // Copied so that remove() leaves the recorded request untouched; the token must be present
        // and non-empty, and the remaining fields must then match exactly, so any extra field
        // fails.
        Map<String, String> sent = new HashMap<>(cloud.requests("/activation").get(0));
        assertFalse(sent.remove("token").isEmpty());
        assertEquals(Map.of("serial", middleware.getDeviceSerial(), "code", "ACT-42",
                "store_name", "Corner Shop", "phone", "5550100", "user_name", "Ann"), sent);
    }

    @Test
    public void licenceQueryRepeatsTheRoundTrip() throws Exception {
        start(false);
        middleware.getDeviceExpireTime();
        assertEquals(1, nextInit());
        assertEquals("TOKEN_DEVICE", cloud.requests("/token").get(1).get("action"));
        // Two /device requests, one from start() and one from this query.
        assertEquals(2, cloud.requests("/device").size());
    }

    @Test
    public void usageRecordIsSentAndMarked() throws Exception {
        assertEquals(0, start(true));
        assertTrue(middleware.learnPicture("apple", picture(1), true));
        show(1);
        assertEquals("apple", middleware.recognize(null)[0]);
        middleware.update("apple");
        // record() joins COU, SUC and MISS of the first RECORD row; one recognition confirmed by
        // update() gives 1,1,0.
        assertEquals("1,1,0", record());
        middleware.getDeviceExpireTime();
        assertEquals(1, nextInit());
        // The CloudServer refuses the licence, so after the query the expiry reads 0 instead of
        // the day ahead set by start(true).
        assertEquals(0, OSNN.getExpireTime());
        // The test knows the record was sent when the third column turns to 1; records.txt must
        // then hold these exact tab-separated counters.
        await("record sent", () -> "1,1,1".equals(record()));
        String sent = Files.readString(new File(cloud.dataDir(), "records.txt").toPath());
        assertTrue(sent, sent.contains("\ttrc=1\ttsrc=1\tcount=1\tsuccess=1"));
    }

    @Test
    public void learnedAndUploadOnlyPicturesReachTheCloud() throws Exception {
        // With one dynamic slot per SKU, the learned picture fills apple's quota, so the picture
        // from update() below is only uploaded.
        FeatureSearcher.dynamicCount = 1;
        assertEquals(0, start(true));
        assertTrue(middleware.learnPicture("apple", picture(1), false));
        File remote = new File(cloud.dataDir(), "pictures/apple");
        File local = new File(pictureDir(), "apple");
        String name = local.list()[0];
        // length() is 0 while the remote file is missing, so this waits for a copy of the same
        // size before the bytes are compared.
        await("learned upload", () -> new File(remote, name).length() == new File(local, name).length());
        assertArrayEquals(Files.readAllBytes(new File(local, name).toPath()),
                Files.readAllBytes(new File(remote, name).toPath()));
        show(1);
        assertEquals("apple", middleware.recognize(null)[0]);
        middleware.update("apple");
        // The upload-only picture becomes the second remote file and is then deleted locally,
        // leaving the learned picture as the only local file.
        await("upload-only upload", () -> count(remote) == 2);
        await("upload-only deleted", () -> count(local) == 1);
        assertEquals(name, local.list()[0]);
    }

    @Test
    public void activatorErrorsReachOnInit() throws Exception {
        // Replies are keyed by request path and written as "status body"; the concurrent map lets
        // the test change them while the server thread reads.
        Map<String, String> replies = new ConcurrentHashMap<>(Map.of("/token", "200 {\"ok\":false}"));
        // Port 0 on loopback lets the system pick a free port, which is read back below to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A limit of 2 splits only at the first space, so the body may itself contain spaces.
            String[] reply = replies.get(exchange.getRequestURI().getPath()).split(" ", 2);
            byte[] body = reply[1].getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ImageUploader.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Trace: a token reply with ok:false gives 2; token and device ok give 3; device 500
            // gives 4; the same 500 with an expiry one second in the past gives 1.
            assertEquals(2, start(false));
            replies.put("/token", "200 {\"ok\":true,\"token\":\"ab\"}");
            replies.put("/device", "200 {\"ok\":true}");
            middleware.getDeviceExpireTime();
            assertEquals(3, nextInit());
            replies.put("/device", "500 {}");
            middleware.getDeviceExpireTime();
            assertEquals(4, nextInit());
            OSNN.expireAt(System.currentTimeMillis() - 1000);
            middleware.getDeviceExpireTime();
            assertEquals(1, nextInit());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static String record() {
        try (Cursor cursor = FeatureDatabase.getInstance().getDatabase()
                .rawQuery("SELECT COU || ',' || SUC || ',' || MISS FROM RECORD", null)) {
            // Only the first row is read, and null is returned when RECORD is empty.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list() returns null for a folder that does not exist yet, which is counted as empty.
        return names == null ? 0 : names.length;
    }
}
