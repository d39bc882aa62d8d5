/*
 * Shows a full-screen camera preview and decodes each preview frame with ZXing's QRCodeReader
 * until one holds a QR code. The camera opens when both the surface exists and the permission is
 * granted, whichever comes last, through surfaceCreated or the permission callback. It is released
 * on pause or when the surface is destroyed. The first decoded text goes back to the caller with
 * RESULT_OK, and the done flag keeps later frames from setting the result again.
 */
package com.welsanor.frsiplibrary.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import unnamed.Logger;

/**
 * Scans a QR code with the back camera and returns its text under {@link #getResultKey()}
 * (RESULT_OK); a refused camera permission or back press returns RESULT_CANCELED.
 */
public class RootQrcodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The request code callers read from getRequestCode to start this activity and recognise its
     * result.
     */
    private static final int REQUEST_CODE = 6906;
    private static final int PERMISSION_REQUEST_CODE = 6907;
    private static final String RESULT_KEY = "com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity.RESULT";

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Set once a code is found; frames delivered after that return at once.
     */
    private boolean done;

    public static int getRequestCode() {
        return REQUEST_CODE;
    }

    public static String getResultKey() {
        return RESULT_KEY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, the camera opens later from onRequestPermissionsResult,
            // if it is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result array, which comes from an interrupted request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(surfaceView.getHolder());
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without permission the surface waits, and the grant callback opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera. Afterwards it opens again only through
        // surfaceCreated or the permission callback.
        releaseCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // These guards let both paths call this method: an open camera is kept, and an invalid
        // surface waits for surfaceCreated.
        if (camera != null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            camera = Camera.open();
            if (camera == null) {
                Logger.error("QR scanner: no back camera");
                return;
            }
            // Rotates the displayed preview 90 degrees for a portrait screen. The frame bytes
            // passed to onPreviewFrame stay unrotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "QR scanner: unable to open the camera");
            // Releases a partly opened camera so camera is null and a later attempt can start
            // again.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Each preview frame (NV21) is searched for a QR code; the first one found ends the scan.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) {
            return;
        }
        // The parameters are read for every frame to get the preview width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            done = true;
            setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_KEY, text));
            finish();
        }
    }

    /**
     * The text of the QR code in a greyscale (luminance first) frame, or null when it holds none.
     */
    public String decode(byte[] frame, int width, int height) {
        // The Y plane of an NV21 frame is its first width×height bytes, and that is all this
        // source reads. For example, a 640×480 frame uses its first 307200 bytes. The crop covers
        // the whole frame, and false means it is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // ReaderException covers no code found, a failed checksum and a format error, and all
            // of them mean waiting for the next frame.
            return null;
        } finally {
            // The reader is shared by every frame, so it is reset after each attempt, whether or
            // not a code was found.
            reader.reset();
        }
    }
}
