/*
 * Checks learning, recognition, batch relearning and crop handling on a started library, using
 * seeded pictures and frames from the base class, so the same seed always gives the same image. A
 * SKU is learned from picture(seed) and recognized after show(seed) puts the matching frame into
 * the camera, so each test pairs SKU names with seeds and expects the recognizer to name the pair
 * back. Feature and file counts come from the feature store, FeatureDatabase and the picture
 * folder. Background jobs are waited for with drainCore() or the batch-learn latch before those
 * counts are read.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;

import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LearnRecognizeTest extends MiddlewareTestBase {

    /**
     * Extracts a 1024-float feature from picture(seed) with the running engine; the result depends
     * on the crop area in force, which the crop tests compare.
     */
    private float[] feature(int seed) throws Exception {
        float[] feature = new float[1024];
        assertTrue(impl().extractFeature(feature, picture(seed).getPath()));
        return feature;
    }

    private String first(int seed, RecognizeConfig config) {
        show(seed);
        return middleware.recognize(config)[0];
    }

    private int features() {
        return impl().getFeatureStore().getFeatureCount();
    }

    /**
     * The i-th SKU gets picture(i + 1), so learn("a", "b", "c") pairs a, b and c with seeds 1, 2
     * and 3, matching first(seed) below.
     */
    private void learn(String... skus) throws Exception {
        for (int i = 0; i < skus.length; i++) {
            assertTrue(middleware.learnPicture(skus[i], picture(i + 1), false));
        }
    }

    @Test
    public void startCopiesModelAppliesCropAndLoadsStoredFeatures() throws Exception {
        assertEquals(0, start(true));
        // start() has copied the model file named by OSNN.getModelName() into middleware_model
        // under the external files folder.
        assertTrue(new File(context.getExternalFilesDir(null), "middleware_model/" + OSNN.getModelName()).length() > 0);
        assertTrue(middleware.setCorpArea(new CropArea(0, 0, 320, 240)));
        learn("a", "b");
        float[] cropped = feature(1);
        // Releasing and dropping the singletons gives a fresh start over the same files and
        // database, while the same Events object keeps counting.
        middleware.release();
        resetSingletons();
        events.progress.clear();
        assertEquals(0, start(true));
        // beginLoads is 2 because both starts fed the same Events; progress holds only the
        // restart's entries, 50 then 100 for the two stored features.
        assertEquals(2, events.beginLoads);
        assertEquals(List.of("[50, 0]", "[100, 0]"), events.progress.stream().map(Arrays::toString).toList());
        assertEquals(Set.of("a", "b"), middleware.getSkuList());
        // Equal to the feature taken before the restart, so the crop area outlived the release.
        assertArrayEquals(cropped, feature(1), 0);
        assertEquals("a", first(1, null));
    }

    @Test
    public void learnPictureStoresFileRowsAndIndexPerSku() throws Exception {
        assertEquals(0, start(true));
        assertTrue(middleware.learnPicture("a", picture(1), false));
        // b is learned as best, so its file name ends in _HQ.png and getDistinctMap() marks it
        // true.
        assertTrue(middleware.learnPicture("b", picture(2), true));
        assertEquals(2, features());
        assertEquals(2, FeatureDatabase.getInstance().getFeatureCount());
        assertEquals(2, FeatureDatabase.getInstance().getPictures(true).size());
        String best = new File(pictureDir(), "b").list()[0];
        assertTrue(best.endsWith("_HQ.png"));
        assertEquals(Map.of(new File(pictureDir(), "a").list()[0], false, best, true), middleware.getDistinctMap());
        // With one dynamic slot, a (one plain picture) is full while b (one best picture) still
        // has room, so best pictures do not use the dynamic quota.
        FeatureSearcher.dynamicCount = 1;
        assertFalse(impl().getFeatureStore().hasCapacity("a"));
        assertTrue(impl().getFeatureStore().hasCapacity("b"));
        // An empty SKU and a null file are both refused without adding a feature.
        assertFalse(middleware.learnPicture("", picture(3), false));
        assertFalse(middleware.learnPicture("c", null, false));
        assertEquals(2, features());
    }

    @Test
    public void learnBitmapTakesOnly640x480() throws Exception {
        assertEquals(0, start(true));
        assertTrue(middleware.learnBitmap("a", bitmap(1), false));
        // Only 640x480 bitmaps are taken; the 320x240 one is refused and leaves no feature or file
        // behind.
        assertFalse(middleware.learnBitmap("b", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), false));
        assertEquals(1, features());
        assertEquals(1, new File(pictureDir(), "a").list().length);
        assertEquals("a", first(1, null));
    }

    @Test
    public void recognizeAnswersTheShownSku() throws Exception {
        assertEquals(0, start(true));
        learn("a", "b", "c");
        show(2);
        // With no config, one SKU is returned; setSv(false) returns all three learned SKUs, and a
        // top_k of 1 cuts that back to one.
        assertArrayEquals(new String[]{"b"}, middleware.recognize(null));
        RecognizeConfig config = new RecognizeConfig();
        config.setSv(false);
        assertEquals(3, middleware.recognize(config).length);
        config.setTop_k(1);
        assertArrayEquals(new String[]{"b"}, middleware.recognize(config));
        // getResults() repeats the answer of the last recognize().
        assertArrayEquals(new String[]{"b"}, middleware.getResults());
        config.setAccurate(true);
        show(3);
        // Accurate mode must take at least 40 ms, measured here around a single call.
        long start = System.nanoTime();
        assertArrayEquals(new String[]{"c"}, middleware.recognize(config));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(40));
    }

    @Test
    public void accurateRecognitionGivesUpOnAMovingScene() throws Exception {
        assertEquals(0, start(true));
        AtomicBoolean moving = new AtomicBoolean(true);
        // Shows a new frame on every pass until moving is cleared, so the scene never holds still.
        Thread scene = new Thread(() -> {
            for (int seed = 10; moving.get(); seed++) {
                show(seed);
            }
        });
        scene.start();
        RecognizeConfig config = new RecognizeConfig();
        config.setAccurate(true);
        ExecutorService host = Executors.newSingleThreadExecutor();
        try {
            // recognize() runs on its own thread so that get() can bound it at 10 seconds; a
            // non-null answer shows that accurate mode returns even though the scene keeps
            // changing.
            assertNotNull(host.submit(() -> middleware.recognize(config)).get(10, TimeUnit.SECONDS));
        } finally {
            // Done in finally so the frame thread ends even when the assertion fails.
            moving.set(false);
            scene.join();
            host.shutdown();
        }
    }

    @Test
    public void updateLearnsTheCachedFeatureAndCounts() throws Exception {
        assertEquals(0, start(true));
        learn("a", "b");
        assertEquals("b", first(2, null));
        // update() learns the feature cached by the last recognize() on the core pool, hence
        // drainCore(); both counters reach 1, and b gains a third feature and a second file.
        middleware.update("b");
        drainCore();
        assertEquals(1, impl().getTotalRecognizeCount());
        assertEquals(1, impl().getTotalSkuRecognizeCount());
        assertEquals(3, features());
        assertEquals(2, new File(pictureDir(), "b").list().length);
        // Naming a rather than the recognized b raises the total count but not the SKU count, and
        // because a is already at dynamicCount 1, no feature is added to the store or the
        // database.
        FeatureSearcher.dynamicCount = 1;
        middleware.update("a");
        drainCore();
        assertEquals(2, impl().getTotalRecognizeCount());
        assertEquals(1, impl().getTotalSkuRecognizeCount());
        assertEquals(3, features());
        assertEquals(3, FeatureDatabase.getInstance().getFeatureCount());
    }

    @Test
    public void batchLearnRebuildsFromDatabaseAndFolder() throws Exception {
        assertEquals(0, start(true));
        learn("a", "b");
        // batchLearn() rebuilds the features and reports at least one progress entry of type 1
        // before onBatchLearn.
        middleware.batchLearn();
        assertTrue(events.batchLearned.await(20, TimeUnit.SECONDS));
        assertTrue(events.progress.stream().anyMatch(p -> p[1] == 1));
        assertEquals("a", first(1, null));
        // A picture copied straight into the folder with the _HQ suffix becomes known to the
        // library only through batchLearnByPicture().
        File c = new File(pictureDir(), "c/3_HQ.png");
        assertTrue(c.getParentFile().mkdir() && FileUtils.copyFile(picture(3).getPath(), c.getPath()));
        // The first latch has already counted down, so a fresh one is needed to wait a second
        // time.
        events.batchLearned = new CountDownLatch(1);
        middleware.batchLearnByPicture();
        assertTrue(events.batchLearned.await(20, TimeUnit.SECONDS));
        assertEquals(3, FeatureDatabase.getInstance().getFeatureCount());
        assertEquals(true, middleware.getDistinctMap().get("3_HQ.png"));
        assertEquals("b", first(2, null));
        assertEquals("c", first(3, null));
    }

    @Test
    public void cropAreaIsStoredCheckedAndReset() throws Exception {
        assertEquals(0, start(true));
        float[] full = feature(1);
        CropArea area = new CropArea(100, 50, 320, 240);
        assertTrue(middleware.setCorpArea(area));
        assertEquals(area.toString(), middleware.getCorpArea().toString());
        float[] cropped = feature(1);
        // The crop 100,50,320,240 changes the feature of the same picture.
        assertFalse(Arrays.equals(full, cropped));
        // This area spans x 600 to 650, past the 640-pixel width; it is refused, and the previous
        // area and features stay in force.
        assertFalse(middleware.setCorpArea(new CropArea(600, 0, 50, 10)));
        assertEquals(area.toString(), middleware.getCorpArea().toString());
        assertArrayEquals(cropped, feature(1), 0);
        // null clears the crop and brings back the full-frame feature.
        assertTrue(middleware.setCorpArea(null));
        assertNull(middleware.getCorpArea());
        assertArrayEquals(full, feature(1), 0);
    }

    @Test
    public void withoutEngineJobsRefuseAndCropIsStoredUnchecked() throws Exception {
        // When start(false) answers 1, recognition gives null and both learn calls fail, yet
        // setCorpArea stores the 600,0,50,10 area that a started engine refuses.
        assertEquals(1, start(false));
        show(1);
        assertNull(middleware.recognize(null));
        assertFalse(middleware.learnPicture("a", picture(1), false));
        assertFalse(middleware.learnBitmap("a", bitmap(1), false));
        assertTrue(middleware.setCorpArea(new CropArea(600, 0, 50, 10)));
        assertEquals("600,0,50,10", middleware.getCorpArea().toString());
    }
}
