/*
 * Checks how a started library lists, renames, deletes, revokes, clears, packs and unpacks learned
 * SKUs, comparing its answers with the FRESH and PIC tables and the picture folder. Each test
 * learns pictures through the local learn helper, marking some as best, then reads state through
 * the public calls, through SQL counts from rows and through sorted file names from names. The
 * last test repeats the calls on an unlicensed start to check that each one refuses.
 */
package com.welrarex.middleware.core;

import android.database.DatabaseUtils;
import android.os.Build;

import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkuManagementTest extends MiddlewareTestBase {

    @Test
    public void skuListNamesEachLearnedSkuOnce() throws Exception {
        assertEquals(0, start(true));
        // A ready library with nothing learned gives an empty set, not null.
        assertEquals(Set.of(), middleware.getSkuList());
        learn("a", 1, false);
        learn("a", 2, true);
        learn("b", 3, false);
        assertEquals(Set.of("a", "b"), middleware.getSkuList());
    }

    @Test
    public void reviseSkuRenamesRecognitionsAndRows() throws Exception {
        assertEquals(0, start(true));
        learn("a", 1, false);
        learn("b", 2, false);
        // The new name comes first: a becomes c in the recognizer and in the FRESH table.
        assertTrue(middleware.reviseSku("c", "a"));
        show(1);
        assertEquals("c", middleware.recognize(null)[0]);
        assertEquals(1, rows("FRESH WHERE CATEGORY='c'"));
        assertEquals(0, rows("FRESH WHERE CATEGORY='a'"));
        // Renaming c to the existing b is refused, and both SKUs stay.
        assertFalse(middleware.reviseSku("b", "c"));
        assertEquals(Set.of("b", "c"), middleware.getSkuList());
    }

    @Test
    public void deleteRemovesSkuEverywhereButNothingOutsidePictures() throws Exception {
        assertEquals(0, start(true));
        learn("a", 1, false);
        learn("b", 2, false);
        File outside = new File(context.getExternalFilesDir(null), "x/keep.png");
        // A file outside the picture folder that the "../x" delete must leave in place.
        assertTrue(outside.getParentFile().mkdirs() && outside.createNewFile());
        middleware.delete("a");
        middleware.delete("../x");
        // Deletes run on the core pool, so the pool is drained before checking.
        drainCore();
        assertEquals(Set.of("b"), middleware.getSkuList());
        assertEquals("1", middleware.getMiddlewareInfo().getFeatureCount());
        assertEquals(0, rows("FRESH WHERE CATEGORY='a'") + rows("PIC WHERE SKU='a'"));
        assertFalse(new File(pictureDir(), "a").exists());
        assertTrue(new File(pictureDir(), "b").exists());
        assertTrue(outside.exists());
    }

    @Test
    public void revokeRemovesNewestDynamicFeatureOnly() throws Exception {
        assertEquals(0, start(true));
        learn("a", 1, true);
        learn("a", 2, false);
        learn("a", 3, false);
        learn("b", 4, true);
        // Sorted, the three names of a give before; copyOf keeps the first two, so revoke removes
        // the last-named dynamic picture together with its rows.
        String[] before = names("a");
        assertTrue(middleware.revoke("a"));
        assertArrayEquals(Arrays.copyOf(before, 2), names("a"));
        assertEquals(2, rows("FRESH WHERE CATEGORY='a'"));
        assertEquals(2, rows("PIC WHERE SKU='a'"));
        assertEquals("3", middleware.getMiddlewareInfo().getFeatureCount());
        // b has only a best picture and none was never learned, so both revokes fail.
        assertFalse(middleware.revoke("b"));
        assertFalse(middleware.revoke("none"));
    }

    @Test
    public void clearFeatureEmptiesEverythingThenCallsBack() throws Exception {
        assertEquals(0, start(true));
        learn("a", 1, false);
        learn("b", 2, true);
        middleware.clearFeature();
        assertTrue(events.cleared.await(20, TimeUnit.SECONDS));
        assertEquals(Set.of(), middleware.getSkuList());
        assertEquals("0", middleware.getMiddlewareInfo().getFeatureCount());
        assertEquals(0, rows("FRESH") + rows("PIC"));
        // The picture folder itself remains but holds no entries.
        assertEquals(0, pictureDir().list().length);
    }

    @Test
    public void packFileZipsMapAndPictures() throws Exception {
        assertEquals(0, start(true));
        // Nothing is learned yet, so there is no archive.
        assertNull(middleware.packFile());
        learn("a", 1, true);
        learn("b", 2, false);
        try (ZipFile zip = new ZipFile(middleware.packFile())) {
            String map = new String(zip.getInputStream(zip.getEntry("distinctMap.txt")).readAllBytes());
            for (String sku : new String[]{"a", "b"}) {
                for (String name : names(sku)) {
                    assertTrue(name, zip.getEntry("middleware_picture/" + sku + "/" + name) != null);
                    // Each entry in distinctMap.txt reads "name":true for _HQ pictures and
                    // "name":false for the others.
                    assertTrue(map, map.contains("\"" + name + "\":" + name.contains("_HQ")));
                }
            }
        }
    }

    @Test
    public void unpackRelearnsPicturesOnAFreshInstall() throws Exception {
        assertEquals(0, start(true));
        learn("a", 1, true);
        learn("b", 2, false);
        File zip = new File(temp.getRoot(), "export.zip");
        // Copied out before the clear, so the test keeps an archive of its own to unpack.
        Files.copy(middleware.packFile().toPath(), zip.toPath());
        middleware.clearFeature();
        assertTrue(events.cleared.await(20, TimeUnit.SECONDS));
        // A missing file gives -2; the real archive relearns its two pictures and returns 2.
        assertEquals(-2, middleware.unpack(new File(temp.getRoot(), "missing.zip")));
        assertEquals(2, middleware.unpack(zip));
        assertEquals(Set.of("a", "b"), middleware.getSkuList());
        assertEquals("2", middleware.getMiddlewareInfo().getFeatureCount());
        assertEquals(Map.of(names("a")[0], true, names("b")[0], false), middleware.getDistinctMap());
        // Best flags survive the round trip: a's single best picture cannot be revoked, while b's
        // plain one can.
        assertFalse(middleware.revoke("a"));
        assertTrue(middleware.revoke("b"));
    }

    @Test
    public void informationReflectsTheState() throws Exception {
        assertEquals(0, start(true));
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        assertEquals("0", info.getFeatureCount());
        // The expiry comes from OSNN, the SDK level is the Build value as text, and the model
        // version is OSNN.version() as text.
        assertEquals(OSNN.getExpireTime(), info.getExpireTime());
        assertTrue(info.isActivator());
        assertEquals(middleware.getDeviceSerial(), info.getDeviceSerial());
        assertFalse(info.getDeviceSerial().isEmpty());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getSdk());
        assertEquals(String.valueOf(OSNN.version()), middleware.getModelVersion());
        learn("a", 1, true);
        learn("a", 2, false);
        assertEquals("2", middleware.getMiddlewareInfo().getFeatureCount());
        Map<String, Boolean> expected = new HashMap<>();
        for (String name : names("a")) {
            expected.put(name, name.endsWith("_HQ.png"));
        }
        assertEquals(expected, middleware.getDistinctMap());
        // One best and one plain picture, so the map holds both flags.
        assertEquals(Set.of(true, false), new HashSet<>(expected.values()));
    }

    @Test
    public void notReadyRefusesManagementAndReportsNothing() throws Exception {
        // start(false) reports 1; every management call then refuses, and unpack gives -1 even for
        // a file that exists.
        assertEquals(1, start(false));
        assertNull(middleware.getSkuList());
        assertFalse(middleware.reviseSku("b", "a"));
        assertFalse(middleware.revoke("a"));
        assertNull(middleware.packFile());
        assertEquals(-1, middleware.unpack(picture(1)));
        assertEquals("", middleware.getModelVersion());
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        assertEquals("0", info.getFeatureCount());
        assertFalse(info.isActivator());
    }

    private void learn(String sku, int seed, boolean best) throws Exception {
        assertTrue(middleware.learnPicture(sku, picture(seed), best));
    }

    private static long rows(String from) {
        // Appends the clause to the SQL, so callers pass a table name with an optional WHERE.
        return DatabaseUtils.longForQuery(FeatureDatabase.getInstance().getDatabase(),
                "SELECT COUNT(*) FROM " + from, null);
    }

    /** The SKU's picture names, oldest first. */
    private String[] names(String sku) {
        String[] names = new File(pictureDir(), sku).list();
        // File.list() returns names in no fixed order, so they are sorted.
        Arrays.sort(names);
        return names;
    }
}
