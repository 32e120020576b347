/*
 * Feeds frames from the device's built-in camera through the android.hardware.Camera API at a
 * fixed 640x480 preview size. open configures the camera and starts preview right away.
 * setPreviewDisplay restarts preview whenever the target surface changes. The camera writes each
 * preview frame into frameBuffer from onPreviewFrame, and getFrameData hands callers a copy; a
 * ReentrantLock shared by these two keeps a frame from being read while it is being written. The
 * inner PreviewSurfaceHolder lets the camera draw to a bare Surface by answering getSurface with
 * the current previewSurface.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.core.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 系统自带摄像头
 */
public class AndroidCamera extends AbstractCamera implements Camera.PreviewCallback{

    private Camera camera;
    /**
     * Guards frameBuffer between the camera's preview callback and getFrameData.
     */
    private ReentrantLock lock=new ReentrantLock();
    /**
     * Holds one frame of width*height*3/2 bytes. It stays null until open succeeds, so
     * getFrameData returns null before that.
     */
    private ByteBuffer frameBuffer;
    private PreviewSurfaceHolder holder = new PreviewSurfaceHolder();
    /**
     * Set once a preview has been started, so a later setPreviewDisplay stops it before attaching
     * the new surface.
     */
    private boolean previewing=false;
    public  AndroidCamera(){
        LogcatManager.getInstance().printLogcat("AndroidCamera");
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void open() {
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // if there is none. A thrown exception is printed and camera stays null, which the
            // branch below logs.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            LogcatManager.getInstance().printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode("auto");
            parameters.setPreviewSize(640,480);
            // Sized from the preview size just set: 640*480 = 307200 pixels, times 3/2 gives
            // 460800 bytes, 12 bits per pixel.
            frameBuffer=ByteBuffer.allocate(parameters.getPreviewSize().width*parameters.getPreviewSize().height*3/2);
            camera.setParameters(parameters);
            // Preview starts at once on the stored surface, or on the internal texture surface
            // when none was set, so frames reach onPreviewFrame before any display surface is set.
            setPreviewDisplay(previewSurface,releaseSurface);
        }else {
            LogcatManager.getInstance().printLogcat( "camera is null");
        }

    }

    @Override
    public void setPreviewDisplay(Surface surface, boolean releaseSurface) {
        super.setPreviewDisplay(surface, releaseSurface);
        if (camera!=null){

            if (surface==null){
                // With no surface given, preview goes to a Surface over the SurfaceTexture owned
                // by CameraManager, so the preview callback keeps running without a display.
                super.previewSurface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            }else{
                super.previewSurface=surface;
            }
            if (previewing){
                camera.stopPreview();
            }
            //connect to surface or surfaceholder
            try {
                // The camera reads its target from holder, whose getSurface returns the
                // previewSurface just set.
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                previewing=true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even when setPreviewDisplay threw, after the exception is printed.
            camera.startPreview();
         }else{
            // Without an open camera the surface is only stored; open applies it later.
            super.previewSurface=surface;
        }
    }

    @Override
    public void close() {
        if (camera!=null){
            camera.stopPreview();
            // The callback is cleared before release so no frame arrives on a released camera.
            // frameBuffer is kept, so getFrameData still returns the last stored frame.
            camera.setPreviewCallback(null);
            camera.release();
            camera=null;
        }
    }

    @Override
    public int getWidth() {
        // Matches the preview size set in open.
        return 640;
    }

    @Override
    public int getHeight() {
        return 480;
    }

    @Override
    public byte[] getFrameData() {
        if (frameBuffer==null){
            return null;
        }
        lock.lock();
        // A copy taken under the lock, so later frames cannot overwrite it while the caller reads.
        byte[] data= frameBuffer.array().clone();
        lock.unlock();
        return data;
    }

    @Override
    public boolean isOpen() {
        return camera!=null;
    }

    @Override
    public void setBrightness(int brightness) {
        //not used

    }

    @Override
    public int getBrightness() {
        //not used
        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // A zero timeout means the frame is dropped instead of waited on when getFrameData
            // holds the lock.
            if (lock.tryLock(0,TimeUnit.SECONDS)){
                frameBuffer.clear();
                frameBuffer.put(data);
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only getSurface carries data. The other methods are no-ops or return false or null, which is
     * all the camera needs from a holder to take a surface.
     */
    class PreviewSurfaceHolder implements SurfaceHolder {

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public Surface getSurface() {
            return previewSurface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean keepScreenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect rect) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }
    }
}
