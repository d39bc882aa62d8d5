/*
 * Callback interfaces and state values used by the camera screens. CameraListener reports the
 * camera lifecycle, and PictureCallback reports orientation changes and saved picture files.
 * CameraState holds the numeric states and exposes them through getters on the shared STATE
 * instance.
 */
package com.welsanor.imagechooser.camera;

import java.io.File;

import unnamed.BaseListener;

public interface CameraContract {

    public interface CameraListener extends BaseListener {
        void onCameraClosed();

        void onCameraOpened();

        void onPreviewStarted();
    }

    public interface PictureCallback {
        void onOrientationChanged(int orientation);

        void onPictureSaved(File file);
    }

    CameraState CAMERA_STATE = CameraState.STATE;

    /**
     * The states are mutable static ints, not constants. As set, previewing and captured are both
     * 0, and focusing and idle are both 1, so a stored state of 1 matches both getFocusing and
     * getIdle.
     */
    public static final class CameraState {
        public static int capturing = 2;
        public static int previewing;
        public static final CameraState STATE = new CameraState();
        public static int focusing = 1;
        public static int idle = 1;
        public static int captured;

        private CameraState() {
        }

        public final int getCaptured() {
            return captured;
        }

        public final int getFocusing() {
            return focusing;
        }

        public final int getCapturing() {
            return capturing;
        }

        public final int getPreviewing() {
            return previewing;
        }

        public final int getIdle() {
            return idle;
        }
    }
}
