/*
 * Checks the ranking rules of FeatureSearcher.search with ranking turned on, by placing features
 * at exact cosine distances from the query at(0). Each test adds fixed or dynamic features to the
 * started library's store and compares the ordered list of SKUs that comes back.
 */
package com.welrarex.middleware.core;

import com.welrarex.middleware.bean.FeatureItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The filters of search(…, true), each seen deciding; candidates lie at chosen cosine distances. */
@RunWith(RobolectricTestRunner.class)
public class SearchRankingTest extends MiddlewareTestBase {

    private FeatureSearcher store;
    /**
     * Gives each added feature a distinct id string, counting up from 100.
     */
    private int id = 100;

    @Before
    public void startLicensed() throws Exception {
        assertEquals(0, start(true));
        store = impl().getFeatureStore();
    }

    private static float[] at(double distance) {
        float[] vector = new float[1024];
        // A unit vector whose cosine with at(0) = (1, 0, ...) is 1 - d, so its cosine distance is
        // d; for d = 0.04 it is (0.96, 0.28).
        vector[0] = (float) (1 - distance);
        vector[1] = (float) Math.sqrt(1 - (1 - distance) * (1 - distance));
        return vector;
    }

    private void add(String sku, double distance, boolean fixed) {
        store.addFeature(new FeatureItem(sku, at(distance), String.valueOf(id++)), fixed);
    }

    private List<String> search() {
        return store.search(at(0), true);
    }

    @Test
    public void sureMatchAnswersAloneWhenAnyCandidateIsWithin005() {
        add("near", 0.04, true);
        for (int i = 0; i < 8; i++) {
            add("far", 0.06, true);
        }
        // One hit at 0.04 answers alone against eight at 0.06; a nearer hit at 0.01 then joins it,
        // nearest first.
        assertEquals(List.of("near"), search());
        add("nearer", 0.01, true);
        assertEquals(List.of("nearer", "near"), search());
    }

    @Test
    public void voteStopsAtWeight8AndRanksByTotalWeight() {
        for (int i = 0; i < 3; i++) {
            add("fixed", 0.10, true);
        }
        add("dynamic", 0.12, false);
        add("dynamic", 0.20, false);
        add("late", 0.15, true);
        // No hit lies within 0.05, so the vote decides: the expected list leaves out late at 0.15,
        // and dynamic, nearest at 0.12, outranks three fixed hits at 0.10.
        assertEquals(List.of("dynamic", "fixed"), search());
    }

    @Test
    public void fallbackKeepsFirstAppearanceWithinTheWindow() {
        add("a", 0.10, true);
        add("b", 0.12, true);
        add("b", 0.14, true);
        add("c", 0.30, true);
        // a and b fall within the window in first-appearance order, with b listed once, while c at
        // 0.30 is left out.
        assertEquals(List.of("a", "b"), search());
    }
}
