/*
 * Robolectric tests of the middleware's camera choice, preview, model upgrade and release. Each
 * test starts the middleware licensed or not through start and pins the value it returns: 0 for
 * licensed, 1 for unlicensed. It then drives the public API and checks what that left behind: the
 * Robolectric camera reached by reflection, stored preferences, files on disk and events queued by
 * the middleware. The helpers attach a UVC device, restart the middleware, put a model file on the
 * test server and feed a device reply to ModelManager, so that upgradeModel has something to
 * fetch.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.camera.AbstractCamera;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraManager.SelectionRule;
import com.welrarex.middleware.camera.UsbCamera;
import com.welrarex.middleware.preferences.AppPreferences;
import com.welrarex.middleware.utils.SystemInfoUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraUpgradeReleaseTest extends MiddlewareTestBase {

    @Test
    public void builtInCameraShowsItsFrames() throws Exception {
        assertEquals(0, start(true));
        assertTrue(camera() instanceof AndroidCamera);
        assertTrue(middleware.isCameraOpen());
        // Frame 3 is pushed through the shadowed preview callback, and both snapshot forms must
        // then match bitmap(3) pixel for pixel.
        shadowOf(device()).invokePreviewCallback(frame(3));
        assertTrue(bitmap(3).sameAs(middleware.snapshot()));
        // This is the 640x480 ARGB_8888 target for the in-place form of snapshot.
        Bitmap into = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertTrue(middleware.snapshot(into));
        assertTrue(bitmap(3).sameAs(into));
        // recognize runs first so that a recognized picture exists to save. The saved PNG must
        // decode back to the same frame.
        middleware.recognize(null);
        File saved = new File(temp.getRoot(), "seen.png");
        assertTrue(middleware.saveRecognizedPicture(saved.getPath()));
        try (InputStream in = new FileInputStream(saved)) {
            assertTrue(bitmap(3).sameAs(BitmapFactory.decodeStream(in)));
        }
        Surface surface = new Surface(new SurfaceTexture(0));
        middleware.setPreviewDisplay(surface);
        // The host's surface must reach the Android camera's preview display as the same object.
        assertSame(surface, shadowOf(device()).getPreviewDisplay().getSurface());
    }

    @Test
    public void cameraOpenedBeforeARuleKeepsTheHostSurface() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The camera is opened straight through CameraManager with -1 for both ids, before any
        // selection rule has been set. The surface must also survive reconnect.
        CameraManager.getInstance().open(context, surface, -1, -1);
        assertTrue(CameraManager.getInstance().isOpen());
        assertSame(surface, shadowOf(device()).getPreviewDisplay().getSurface());
        CameraManager.getInstance().reconnect();
        assertSame(surface, shadowOf(device()).getPreviewDisplay().getSurface());
        CameraManager.getInstance().release();
    }

    @Test
    public void usbCameraTakesTheDeviceAndBrightness() throws Exception {
        // The device is attached before start, so the unlicensed start finds a USB camera and
        // opens a UsbCamera.
        UsbDevice device = attach(0x1234, 0x5678);
        assertEquals(1, start(false));
        AbstractCamera first = camera();
        assertTrue(first instanceof UsbCamera);
        assertTrue(middleware.isCameraOpen());
        // The centre pixel (320, 240) of the 640x480 snapshot is expected to be black.
        assertEquals(Color.BLACK, middleware.snapshot().getPixel(320, 240));
        middleware.setCameraBrightness(70);
        assertEquals(70, middleware.getCameraBrightness());
        // Choosing the attached device builds a new UsbCamera with that device's vendor and
        // product ids and carries the brightness of 70 over. Choosing the same device again
        // returns false.
        assertTrue(middleware.setCameraDevice(device));
        UsbCamera usb = (UsbCamera) camera();
        assertNotSame(first, usb);
        assertEquals(0x1234, usb.getVendorId());
        assertEquals(0x5678, usb.getProductId());
        assertEquals(70, middleware.getCameraBrightness());
        assertFalse(middleware.setCameraDevice(device));
        // null picks no particular device, which shows as vendor id -1. Repeating null is also a
        // no-change false.
        assertTrue(middleware.setCameraDevice(null));
        assertEquals(-1, ((UsbCamera) camera()).getVendorId());
        assertFalse(middleware.setCameraDevice(null));
        // After release and a fresh start, both the USB camera and the brightness of 70 come back,
        // so both outlive release.
        restart();
        assertTrue(camera() instanceof UsbCamera);
        assertEquals(70, middleware.getCameraBrightness());
    }

    @Test
    public void usbCameraPreviewTakesTheHostSurface() throws Exception {
        attach(0x1234, 0x5678);
        assertEquals(1, start(false));
        Surface surface = new Surface(new SurfaceTexture(0));
        middleware.setPreviewDisplay(surface);
        assertTrue(surface.isValid());
        // The surface is read by reflection from the previewSurface field of the UsbCamera's
        // uvcCamera field, so renaming either field breaks this test.
        assertSame(surface, ReflectionHelpers.getField(ReflectionHelpers.getField(camera(), "uvcCamera"), "previewSurface"));
    }

    @Test
    public void selectionRuleIsStoredAndNamesTheCamera() throws Exception {
        UsbDevice device = attach(0x1234, 0x5678);
        assertEquals(1, start(false));
        // Switching to ANDROID reopens the camera as an AndroidCamera. The same rule again gives
        // false, and a device choice is refused while this rule holds.
        assertTrue(middleware.setCameraSelectionRule(SelectionRule.ANDROID));
        assertTrue(camera() instanceof AndroidCamera);
        assertTrue(middleware.isCameraOpen());
        assertFalse(middleware.setCameraSelectionRule(SelectionRule.ANDROID));
        assertFalse(middleware.setCameraDevice(device));
        assertTrue(camera() instanceof AndroidCamera);
        // The ANDROID rule survives the restart, which shows it is stored. Switching to USB then
        // opens the attached camera, found by its product id, and that rule also survives a
        // restart.
        restart();
        assertTrue(camera() instanceof AndroidCamera);
        assertTrue(middleware.setCameraSelectionRule(SelectionRule.USB));
        assertEquals(0x5678, ((UsbCamera) camera()).getProductId());
        assertTrue(middleware.isCameraOpen());
        restart();
        assertTrue(camera() instanceof UsbCamera);
    }

    @Test
    public void upgradeModelLoadsTheNewerModelAndRelearns() throws Exception {
        assertEquals(0, start(true));
        // The picture learned under the old model must still be recognized as apple after the
        // upgrade and the relearn that follows it.
        assertTrue(middleware.learnPicture("apple", picture(1), true));
        // announce publishes version 230501 together with the true md5 of the file the server
        // holds.
        announce("model_230501.osnn", model("model_230501.osnn"), 230501);
        assertTrue(middleware.upgradeModel());
        // upgradeModel only reports that the upgrade started. The outcome arrives later as
        // "true:0" on events.upgrades, followed by the batch relearn.
        assertEquals("true:0", events.upgrades.poll(20, TimeUnit.SECONDS));
        assertTrue(events.batchLearned.await(20, TimeUnit.SECONDS));
        // The new model is kept in the middleware_model external folder under its own file name,
        // and both its path and version go to AppPreferences.
        File model = new File(context.getExternalFilesDir("middleware_model"), "model_230501.osnn");
        assertEquals(model.getPath(), AppPreferences.getString("MODEL_PATH"));
        assertEquals("230501", middleware.getModelVersion());
        assertEquals(230501, AppPreferences.getInt("MODEL_VERSION"));
        // At least one progress event must carry 1 in its second slot.
        assertTrue(events.progress.stream().anyMatch(p -> p[1] == 1));
        show(1);
        assertEquals("apple", middleware.recognize(null)[0]);
    }

    @Test
    public void upgradeModelReportsBadChecksumAndFailedDownload() throws Exception {
        assertEquals(0, start(true));
        // With no model announced, and then with one no newer than the loaded OSNN version,
        // upgradeModel refuses to start.
        assertFalse(middleware.upgradeModel());
        announce("model_230501.osnn", model("model_230501.osnn"), OSNN.version());
        assertFalse(middleware.upgradeModel());
        // The md5 "0123" cannot match the served file, so the download that starts ends in
        // "false:11".
        announce("model_230501.osnn", "0123", 230501);
        assertTrue(middleware.upgradeModel());
        assertEquals("false:11", events.upgrades.poll(20, TimeUnit.SECONDS));
        // No file named model_230502.osnn was put on the server, so this download ends in
        // "false:10". It leaves no file behind, and the model version stays at OSNN's.
        announce("model_230502.osnn", "0123", 230502);
        assertTrue(middleware.upgradeModel());
        assertEquals("false:10", events.upgrades.poll(20, TimeUnit.SECONDS));
        assertFalse(new File(context.getExternalFilesDir("middleware_model"), "model_230502.osnn").exists());
        assertEquals(String.valueOf(OSNN.version()), middleware.getModelVersion());
    }

    @Test
    public void unlicensedStartKeepsUpgradeAndSavedPictureClosed() throws Exception {
        // After an unlicensed start, upgrading and saving the recognized picture both return
        // false, even with a valid newer model announced.
        assertEquals(1, start(false));
        announce("model_230501.osnn", model("model_230501.osnn"), 230501);
        assertFalse(middleware.upgradeModel());
        assertFalse(middleware.saveRecognizedPicture(new File(temp.getRoot(), "seen.png").getPath()));
    }

    @Test
    public void releaseFreesEngineCameraAndLog() throws Exception {
        assertEquals(0, start(true));
        show(2);
        middleware.recognize(null);
        middleware.complete();
        // Once complete has been called, saving the recognized picture fails.
        assertFalse(middleware.saveRecognizedPicture(new File(temp.getRoot(), "seen.png").getPath()));
        Camera device = device();
        // Collections.max compares File objects by path, so the lexically last file in the logcat
        // folder is taken as the current log.
        File log = Collections.max(Arrays.asList(new File(context.getExternalFilesDir(null), "logcat").listFiles()));
        assertTrue(read(log).contains("features loading"));
        // release must clear the singleton, release the Robolectric camera, close the camera and
        // leave the engine uninitialized.
        middleware.release();
        assertNull(Middleware.getInstance());
        assertTrue(shadowOf(device).isReleased());
        assertFalse(middleware.isCameraOpen());
        assertFalse(impl().isInitialized());
        // A log line queued on the core pool after release must not reach the log file. drainCore
        // runs before the read so that the queued task has had its turn.
        ThreadPoolExecutorUtils.executeOnCore(() -> LogcatManager.getInstance().printLogcat("after release"));
        drainCore();
        assertFalse(read(log).contains("after release"));
    }

    private static AbstractCamera camera() {
        return CameraManager.getInstance().getCamera();
    }

    /** The Robolectric camera behind the opened AndroidCamera. */
    private static Camera device() {
        // Reads the private camera field of the current camera, which only works while that camera
        // is an AndroidCamera.
        return ReflectionHelpers.getField(camera(), "camera");
    }

    /** Attaches a UVC camera (class 239, subclass 2) to Robolectric's UsbManager. */
    private UsbDevice attach(int vendorId, int productId) {
        // The path, strings and flags are fixed, and only the two ids vary between calls.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 239, 2, 1,
                "maker", "camera", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        // The true passed to addOrUpdateUsbDevice grants permission for the device, so the
        // middleware can open it without a permission prompt.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void restart() throws Exception {
        // Release followed by a fresh unlicensed start; the value start returns is not checked
        // here.
        middleware.release();
        start(false);
    }

    /** Puts a model file on the cloud stand-in and returns its md5. */
    private String model(String name) throws Exception {
        File file = new File(cloud.dataDir(), "models/" + name);
        file.getParentFile().mkdirs();
        // The file's content is its own name, so each model name gives distinct bytes and a
        // distinct md5.
        Files.write(file.toPath(), name.getBytes());
        return SystemInfoUtils.getFileMd5(file);
    }

    /** The server information a device reply carries. */
    private void announce(String name, String md5, int version) {
        OsDeviceResult result = new OsDeviceResult();
        result.data = new OsDeviceResult.Data();
        result.data.model_version = version;
        result.data.model_md5 = md5;
        result.data.model_url = cloud.url() + "/model/" + name;
        // Only version, md5 and url are set, and the reply goes straight to ModelManager the way a
        // device reply would.
        ModelManager.getInstance().applyDeviceResult(result);
    }

    private static String read(File file) throws Exception {
        // The bytes are decoded with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
