/*
 * Gives each Robolectric test a fresh library and a CloudServer in a temporary folder, plus
 * helpers that wait for the library's asynchronous work and build deterministic pictures.
 * startCloud drops the singletons and points ImageUploader at the server before any test body
 * runs. A test then calls start(), which returns the first onInit code, and afterwards stopAll
 * releases the library, drains the core pool and clears OSNN's expiry. Events records every
 * callback for tests to poll, and frame, bitmap, picture and show all derive an image from one
 * seed, so a picture learned with a seed matches the frame later shown with that seed.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.Nv21ToBitmap;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.request.ImageUploader;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the library as a host does, with the cloud stand-in on a free port. The library's
 * singletons outlive a test under Robolectric, so each test begins with them dropped.
 */
public abstract class MiddlewareTestBase {

    /**
     * Holds the cloud folder and every picture file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Context context;
    protected CloudServer cloud;
    protected Middleware middleware;
    /**
     * Final and kept across restarts within one test, so counts such as beginLoads add up over
     * several start() calls.
     */
    protected final Events events = new Events();

    /** What the host's callback saw. */
    public static class Events extends MiddlewareEventCallback {
        /**
         * Blocking queues and a copy-on-write list let callbacks add from other threads while the
         * test polls or streams them.
         */
        public final LinkedBlockingQueue<Integer> inits = new LinkedBlockingQueue<>();
        public final LinkedBlockingQueue<String> upgrades = new LinkedBlockingQueue<>();
        public final List<int[]> progress = new CopyOnWriteArrayList<>();
        public volatile int beginLoads;
        /**
         * The latches are volatile so a test can swap in a new one to wait for a second event, as
         * is done with batchLearned after its first count-down.
         */
        public volatile CountDownLatch cleared = new CountDownLatch(1);
        public volatile CountDownLatch batchLearned = new CountDownLatch(1);

        @Override
        public void onInit(int code) {
            inits.add(code);
        }

        @Override
        public void onBeginLoadFeature() {
            beginLoads++;
        }

        @Override
        public void onLoadProgressChange(int progress, int type) {
            this.progress.add(new int[]{progress, type});
        }

        @Override
        public void onClearFeature() {
            cleared.countDown();
        }

        @Override
        public void onBatchLearn() {
            batchLearned.countDown();
        }

        @Override
        public void onUpgradeModel(boolean success, int err) {
            upgrades.add(success + ":" + err);
        }
    }

    @Before
    public void startCloud() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // Port 0 for CloudServer.start; cloud.url() is where ImageUploader sends every request
        // until a test changes it.
        cloud = CloudServer.start(0, temp.newFolder("cloud"));
        ImageUploader.setServerUrl(cloud.url());
    }

    @After
    public void stopAll() throws Exception {
        // A test may have dropped the instance, or init may never have created one.
        if (Middleware.getInstance() != null) {
            Middleware.getInstance().release();
        }
        // Work queued by release() or by the test finishes before the server stops and the next
        // test resets the singletons.
        drainCore();
        cloud.stop();
        // Otherwise the expiry set by start(true) would carry into the next test.
        OSNN.clearExpireTime();
    }

    /**
     * Nulls the static field named instance in each class by reflection, and getDeclaredField
     * throws if a class lacks it. The FeatureSearcher quotas are static too and tests lower
     * dynamicCount, so both are set back to 20 and 10.
     */
    static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{Middleware.class, FeatureDatabase.class, CameraManager.class,
                ModelManager.class, DownloadManager.class, LogcatManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        FeatureSearcher.dynamicCount = 20;
        FeatureSearcher.fixedCount = 10;
    }

    /**
     * Starts the library. Licensed sets the engine's expiry a day ahead, as only a test may, and
     * starts offline (the cloud stand-in refuses every licence); the cloud is then the server.
     */
    protected int start(boolean licensed) throws Exception {
        if (licensed) {
            OSNN.expireAt(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
            ImageUploader.setServerUrl(deadServer());
        }
        Middleware.MiddlewareConfig config = new Middleware.MiddlewareConfig();
        config.context = context;
        config.preferenceName = "middleware_test";
        config.serialPrefix = "SC";
        config.activationKey = "vendor";
        config.eventCallback = events;
        middleware = Middleware.init(config);
        int code = nextInit();
        // The URL is swapped back only after nextInit() has seen the first onInit, so init runs
        // offline while later uploads and queries reach cloud.
        if (licensed) {
            ImageUploader.setServerUrl(cloud.url());
        }
        return code;
    }

    protected int nextInit() throws InterruptedException {
        // Codes are taken in arrival order, one per call; a timeout fails the test instead of
        // returning null.
        Integer code = events.inits.poll(20, TimeUnit.SECONDS);
        assertNotNull("no onInit", code);
        return code;
    }

    protected MiddlewareImpl impl() {
        // Throws ClassCastException if init returned any other Middleware type.
        return (MiddlewareImpl) middleware;
    }

    /** A port where nothing listens. */
    protected static String deadServer() throws Exception {
        // Port 0 picks a free port, and closing the socket on leaving the try block unbinds it
        // before the URL is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Waits until the library's core pool has run everything queued before this call. */
    protected static void drainCore() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The count-down task is queued behind everything already on the core pool; if it does not
        // run within 20 seconds, the test fails.
        ThreadPoolExecutorUtils.executeOnCore(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds; a condition that is already true returns at
        // once, and the failure message names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A 640x480 NV21 frame of grey blocks, a different picture for each seed. */
    protected static byte[] frame(int seed) {
        Random random = new Random(seed);
        // 20 x 15 blocks of 32 x 32 pixels tile 640 x 480; Random(seed) gives each block a grey
        // level from 0 to 255, the same levels for the same seed.
        int[] blocks = new int[20 * 15];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = random.nextInt(256);
        }
        // NV21 holds a full 640x480 luma plane of 307200 bytes followed by half as many chroma
        // bytes, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Pixel (x, y) takes block (y / 32) * 20 + x / 32; for example, pixel (70, 40)
                // lies in block 1 * 20 + 2 = 22.
                nv21[y * 640 + x] = (byte) blocks[(y / 32) * 20 + x / 32];
            }
        }
        for (int i = 640 * 480; i < nv21.length; i++) {
            // 128 in every chroma byte means no colour, so frames differ only in their grey
            // blocks.
            nv21[i] = (byte) 128;
        }
        return nv21;
    }

    protected static Bitmap bitmap(int seed) {
        return new Nv21ToBitmap(null).convert(frame(seed), 640, 480, null);
    }

    /** The picture of frame(seed) as a PNG file. */
    protected File picture(int seed) throws Exception {
        // The nanoTime suffix lets a test take the same seed twice without newFile failing on a
        // name that already exists.
        File file = temp.newFile("picture" + seed + "_" + System.nanoTime() + ".png");
        assertTrue(FileUtils.saveBitmap(bitmap(seed), file.getPath()));
        return file;
    }

    /** Shows the camera a frame, as its preview callback does. */
    protected static void show(int seed) {
        ((AndroidCamera) CameraManager.getInstance().getCamera()).onPreviewFrame(frame(seed), null);
    }

    protected File pictureDir() {
        // Each learned SKU gets a subfolder here, named after the SKU, holding its picture files.
        return new File(context.getExternalFilesDir(null), "middleware_picture");
    }
}
