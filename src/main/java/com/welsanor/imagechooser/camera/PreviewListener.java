/*
 * Camera lifecycle listener that also receives camera errors and new picture and preview sizes.
 */
package com.welsanor.imagechooser.camera;

public interface PreviewListener extends CameraContract.CameraListener {
    void onCameraError();

    void onPictureSizeChanged(int width, int height);

    void onPreviewSizeChanged(int width, int height);
}
