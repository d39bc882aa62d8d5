/*
 * SurfaceView that shows a live preview from the android.hardware.Camera API. The camera is stored
 * in a field. initializeCamera attaches it to this view's holder, starts the preview and triggers
 * one autofocus. surfaceCreated repeats that with the stored camera. surfaceChanged stops and
 * restarts the preview on the surfaceHolder field. Every camera call is skipped while no camera
 * has been set.
 */
package com.welsanor.imagechooser.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import unnamed.Logger;

public final class CameraJellybeanPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set by initializeCamera. It is null until a camera is passed in, and all preview calls are
     * skipped while it is null.
     */
    public Camera camera;
    public SurfaceHolder surfaceHolder;

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug("surfaceDestroyed");
    }

    protected CameraJellybeanPreview() {
        super(null);
    }

    /**
     * A null camera only clears the field. Otherwise the camera starts previewing into getHolder()
     * and runs a single autofocus whose result is ignored.
     */
    public final void initializeCamera(Camera camera) {
        try {
            Logger.debug("initializeCamera");
            this.camera = camera;
            if (camera != null) {
                camera.setPreviewDisplay(getHolder());
            }
            Camera camera3 = this.camera;
            if (camera3 != null) {
                camera3.startPreview();
            }
            Camera camera4 = this.camera;
            if (camera4 != null) {
                camera4.autoFocus(new Camera.AutoFocusCallback() {
                    @Override // android.hardware.Camera.AutoFocusCallback
                    public final void onAutoFocus(boolean success, Camera focusedCamera) {
                    }
                });
            }
        } catch (IOException e) {
            // An IOException from setPreviewDisplay is rethrown unchecked, so callers of
            // initializeCamera are not forced to catch it.
            throw sneakyThrow(e);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug("surfaceChanged");
        // This checks the surfaceHolder field, not the holder passed in, so the field must be set
        // before the surface changes size.
        if (this.surfaceHolder.getSurface() == null) {
            Logger.error("preview surface does not exist");
        } else {
            // The preview must be stopped before the display can change. Failures, such as
            // stopping a preview that is not running, are logged and the restart is still
            // attempted.
            try {
                Camera camera2 = this.camera;
                if (camera2 != null) {
                    camera2.stopPreview();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
            try {
                Camera camera3 = this.camera;
                if (camera3 != null) {
                    camera3.setPreviewDisplay(this.surfaceHolder);
                }
                Camera camera4 = this.camera;
                if (camera4 != null) {
                    camera4.startPreview();
                }
            } catch (Exception e2) {
                Logger.error(e2.toString());
            }
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("surfaceCreated");
        // Uses the camera already stored in the field, so a camera passed to initializeCamera
        // before the surface existed is attached once the surface is created.
        initializeCamera(this.camera);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original exception is thrown
        // without being wrapped. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), so the compiler sees the call ends the method.
        throw (T) thrown;
    }
}
