/*
 * A SurfaceTexture whose only change is the fixed texture name passed to its superclass, giving a
 * camera a draw target without any display.
 */
package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

/**
 * The texture behind the fallback preview Surface, used when no display Surface is given. Texture
 * name 0 is never bound to a GL context; the camera only needs somewhere to draw.
 */
public class CameraSurfaceTexture extends SurfaceTexture {

    public CameraSurfaceTexture() {
        super(0);
    }
}
