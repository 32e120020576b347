package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MiddlewareTestBase {

    @Test
    public void startWithTheCloudStandInReachesOnInitWithoutLicence() throws Exception {
        assertEquals(1, start(false));
        assertSame(middleware, Middleware.getInstance());
    }
}
