package com.welrarex.middleware.core;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.utils.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MiddlewareTestBase {

    @Test
    public void startWithTheCloudStandInIsRefusedTheLicence() throws Exception {
        assertEquals(1, start(false));
        assertSame(middleware, Middleware.getInstance());
        String serial = middleware.getDeviceSerial();
        assertEquals("SC" + SystemInfoUtils.getDeviceId(), serial);
        assertEquals(serial, cloud.requests("/device").get(0).get("serial"));
        assertNull(AppPreferences.getString("ACTIVATION_SERIAL"));
    }
}
