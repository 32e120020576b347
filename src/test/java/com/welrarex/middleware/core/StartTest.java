package com.welrarex.middleware.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.utils.SystemInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MiddlewareTestBase {

    @Test
    public void startWithTheCloudStandInIsRefusedTheLicence() throws Exception {
        assertEquals(1, start(false));
        assertSame(middleware, Middleware.getInstance());
        String serial = middleware.getDeviceSerial();
        // With no activation serial stored, the serial is SC followed by the device id, and the
        // first /device request carries that same serial.
        assertEquals("SC" + SystemInfoUtils.getDeviceId(), serial);
        assertEquals(serial, cloud.requests("/device").get(0).get("serial"));
        // A refusal stores no activation serial.
        assertNull(AppPreferences.getString("ACTIVATION_SERIAL"));
    }

    @Test
    public void activatedSerialIsKeptWhenTheBluetoothAddressMatches() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "AA:BB:CC:DD:EE:FF");
        context.getSharedPreferences("middleware_test", Context.MODE_PRIVATE).edit()
                .putString("ACTIVATION_SERIAL", "SC-activated")
                .putString("BLUETOOTH_MAC", "AA:BB:CC:DD:EE:FF").commit();
        // The code is still 1, but the stored serial is used because BLUETOOTH_MAC equals the
        // address set above.
        assertEquals(1, start(false));
        assertEquals("SC-activated", middleware.getDeviceSerial());
    }

    @Test
    public void engineThatFailedToLoadIsLoadedAgain() throws Exception {
        // An empty model file: the OSNN stub's init gives 1 for a file with no bytes, so loading
        // fails and start reports 8.
        File model = temp.newFile("model_999999.osnn");
        context.getSharedPreferences("middleware_test", Context.MODE_PRIVATE).edit()
                .putString("MODEL_PATH", model.getPath())
                .putLong("MODEL_LATEST_VERSION", 999999).commit();
        assertEquals(8, start(true));
        // initialize tries the same empty file again, so the next init result is 8 once more and
        // Middleware stays not ready.
        impl().initialize();
        assertEquals(8, nextInit());
        assertFalse(Middleware.isReady());
    }

    @Test
    public void versionTwoDatabaseWithRecordTableIsUpgraded() throws Exception {
        // Builds a version 2 schema, including RECORD, which start must upgrade to version 7 while
        // learnPicture still succeeds.
        SQLiteDatabase old = context.openOrCreateDatabase("middleware.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT,FEATURE TEXT,CATEGORY TEXT,SCORES TEXT)");
        old.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT,PATH TEXT,SKU TEXT)");
        old.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT)");
        old.setVersion(2);
        old.close();
        assertEquals(0, start(true));
        assertTrue(middleware.learnPicture("apple", picture(1), true));
        assertEquals(7, FeatureDatabase.getInstance().getDatabase().getVersion());
    }
}
