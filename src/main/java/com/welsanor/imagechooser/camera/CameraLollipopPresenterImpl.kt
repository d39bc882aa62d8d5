/*
 * Drives the camera through PreviewListener calls. start makes the background handler thread, and
 * the preview surface's readiness opens the camera. The camera's open callback builds a session
 * over the preview texture and a JPEG ImageReader, then starts a repeating preview. A capture goes
 * to the reader, whose listener writes the bytes to a file on the background thread, then reports
 * it to Singleton and, on the UI thread, to the callback. camera, session and imageReader are
 * shared between the UI and camera threads and are reset together by closeCamera.
 */
package com.welsanor.imagechooser.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.core.content.ContextCompat
import unnamed.CameraView
import unnamed.Logger
import unnamed.Singleton
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The camera screen's presenter over the Camera2 API: shows the preview on the view's texture,
 * takes a JPEG picture into a file (the custom path when the caller gave one) and hands the file
 * to the picture callback; switches between the back and front camera and cycles the flash
 * through auto, on and off (the callback shows the mode, as the states of {@link CameraContract}).
 */
class CameraLollipopPresenterImpl(
    private val activity: Activity,
    private val view: CameraView,
    private val callback: CameraContract.PictureCallback,
    private val customPath: String
) : PreviewListener {

    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The three flash modes reuse CameraContract state values as tokens. They are told apart by
     * equality in when, so they must stay distinct, and the same values are what
     * callback.onOrientationChanged receives.
     */
    private val flashAuto = CameraContract.CAMERA_STATE.capturing
    private val flashOn = CameraContract.CAMERA_STATE.focusing
    private val flashOff = CameraContract.CAMERA_STATE.captured

    /**
     * The wanted lens. openCamera falls back to the first listed camera if none faces this way.
     */
    private var facing = CameraCharacteristics.LENS_FACING_BACK
    private var flashMode = flashAuto
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Read from the opened camera's characteristics and sent unchanged as JPEG_ORIENTATION of
     * every still capture.
     */
    private var sensorOrientation = 0
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    init {
        view.setPresenter(this)
    }

    override fun start() {
        // The thread is created once, and later start calls only report the flash mode again. The
        // camera callbacks, capture calls and the reader's listener are all given this handler.
        if (thread == null) {
            thread = HandlerThread("CameraBackground").also { it.start() }
            handler = Handler(thread!!.looper)
        }
        // Tells the callback the current flash mode, so the screen shows it before any toggle.
        callback.onOrientationChanged(flashMode)
    }

    /**
     * The preview's surface is there: the camera opens on it.
     */
    override fun onPictureSizeChanged(width: Int, height: Int) {
        openCamera()
    }

    override fun onPreviewSizeChanged(width: Int, height: Int) {
        Logger.debug("camera preview resized to %dx%d", width, height)
    }

    /**
     * The screen goes away: the camera and its thread are let go.
     */
    override fun onCameraError() {
        closeCamera()
        // quitSafely lets messages already due, such as a queued image save, run before the thread
        // stops. The handler is cleared so that a later start builds a new pair.
        thread?.quitSafely()
        thread = null
        handler = null
    }

    /**
     * Next flash mode: auto, on, off.
     */
    override fun onCameraOpened() {
        // Cycles auto, then on, then off, then back to auto; any unexpected value also goes to
        // auto.
        flashMode = when (flashMode) {
            flashAuto -> flashOn
            flashOn -> flashOff
            else -> flashAuto
        }
        callback.onOrientationChanged(flashMode)
        // Re-issues the repeating preview so the new exposure and flash mode take effect at once.
        // It does nothing while no session exists.
        startPreview()
    }

    /**
     * Switches between the back and the front camera.
     */
    override fun onCameraClosed() {
        facing = if (facing == CameraCharacteristics.LENS_FACING_BACK) CameraCharacteristics.LENS_FACING_FRONT
        else CameraCharacteristics.LENS_FACING_BACK
        // closeCamera also drops the session and reader, so openCamera rebuilds everything for the
        // new lens. If no camera faces that way, the first listed one opens again.
        closeCamera()
        openCamera()
    }

    /**
     * Takes the picture.
     */
    override fun onPreviewStarted() {
        // Without an open camera, session and reader nothing is captured and the callback is never
        // told.
        val camera = camera ?: return
        val session = session ?: return
        val reader = imageReader ?: return
        try {
            // A one-shot still request aimed only at the reader, so its result lands in saveImage.
            // The repeating preview request keeps running alongside it.
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation)
                applyFlash(this)
            }
            session.capture(request.build(), null, handler)
        } catch (e: CameraAccessException) {
            Logger.error(e, "unable to take the picture")
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // Returns silently when a camera is already open or the CAMERA permission is missing. This
        // check is what the MissingPermission suppression relies on.
        if (camera != null || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        try {
            // Takes the first camera with the wanted facing, else the first camera listed. With no
            // cameras at all it returns without opening anything.
            val cameraId = cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
            } ?: cameraManager.cameraIdList.firstOrNull() ?: return
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            // Picks the largest JPEG size by area, multiplied as Long.
            val pictureSize = map.getOutputSizes(ImageFormat.JPEG).maxByOrNull { it.width.toLong() * it.height } ?: return
            // Picks the largest texture size within 1920×1080 with exactly the picture's aspect
            // ratio, checked by cross-multiplying. For a 4000×3000 picture, 1440×1080 matches,
            // since 1440·3000 = 1080·4000 = 4,320,000. Without a match it falls back to 1280×720.
            val previewSize = map.getOutputSizes(SurfaceTexture::class.java)
                .filter { it.width <= 1920 && it.height <= 1080 && it.width * pictureSize.height == it.height * pictureSize.width }
                .maxByOrNull { it.width.toLong() * it.height } ?: Size(1280, 720)
            (view.getTextureView() as? AutoFitTextureView)?.setAspectRatio(previewSize.height, previewSize.width)
            // The view gets the ratio as height, width, while the buffer size takes width, height.
            // The buffer is only sized when the texture already exists.
            view.getTextureView().surfaceTexture?.setDefaultBufferSize(previewSize.width, previewSize.height)
            // With maxImages 2 the reader holds at most two unclosed images, which is why
            // saveImage closes each one in finally.
            imageReader = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ reader -> saveImage(reader) }, handler)
            }
            // The device is stored only in onOpened. On disconnect or error it is closed and
            // cleared, but session and reader stay until closeCamera runs.
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    createSession(device)
                }

                override fun onDisconnected(device: CameraDevice) {
                    device.close()
                    camera = null
                }

                override fun onError(device: CameraDevice, error: Int) {
                    Logger.error("camera error %d", error)
                    device.close()
                    camera = null
                }
            }, handler)
        } catch (e: CameraAccessException) {
            Logger.error(e, "unable to open the camera")
        }
    }

    private fun createSession(device: CameraDevice) {
        // Both surfaces must be in the session for the preview and the still request to target
        // them. Without a texture or reader no session is made, and the opened device stays idle.
        val texture = view.getTextureView().surfaceTexture ?: return
        val reader = imageReader ?: return
        try {
            device.createCaptureSession(listOf(Surface(texture), reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    // The preview starts only once the session is configured. onConfigureFailed
                    // just logs, leaving the screen without a preview.
                    session = captureSession
                    startPreview()
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                    Logger.error("camera preview could not be configured")
                }
            }, handler)
        } catch (e: CameraAccessException) {
            Logger.error(e, "unable to start the camera preview")
        }
    }

    private fun startPreview() {
        val camera = camera ?: return
        val session = session ?: return
        val texture = view.getTextureView().surfaceTexture ?: return
        try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(Surface(texture))
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                applyFlash(this)
            }
            // Frames keep flowing to the texture until the session closes or another repeating
            // request replaces this one, as on each flash change.
            session.setRepeatingRequest(request.build(), null, handler)
        } catch (e: CameraAccessException) {
            Logger.error(e, "unable to show the camera preview")
        }
    }

    /**
     * Auto and on are AE modes. Off needs AE_MODE_ON plus FLASH_MODE_OFF, because FLASH_MODE only
     * applies while AE is not driving the flash.
     */
    private fun applyFlash(builder: CaptureRequest.Builder) {
        when (flashMode) {
            flashAuto -> builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            flashOn -> builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
            else -> {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
        }
    }

    private fun saveImage(reader: ImageReader) {
        // acquireNextImage gives null when no new image is queued, and then nothing is saved.
        val image = reader.acquireNextImage() ?: return
        val file = pictureFile()
        try {
            val buffer = image.planes[0].buffer
            // The JPEG data is whole in the first plane. Its remaining bytes are copied out before
            // finally closes the image.
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(bytes) }
        } catch (e: Exception) {
            Logger.error(e, "unable to save the picture to %s", file.path)
            // On a failed write neither Singleton nor the callback hears of it, and finally still
            // closes the image.
            return
        } finally {
            image.close()
        }
        // Reported to Singleton on the background thread, then to the callback on the UI thread.
        Singleton.getInstance().onPictureTaken(file)
        activity.runOnUiThread { callback.onPictureSaved(file) }
    }

    /**
     * The caller's path (a folder, or the file itself), else a new file in the app's pictures.
     */
    private fun pictureFile(): File {
        // The name comes from the current second, so two pictures in one second get the same name.
        // Locale.US keeps the digits in ASCII whatever the device language.
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"
        if (customPath.isNotEmpty()) {
            val custom = File(customPath)
            // An existing folder gets the timestamped name inside it. Any other custom path,
            // including one that does not exist yet, is used as the file itself, for every
            // picture.
            return if (custom.isDirectory) File(custom, name) else custom
        }
        // Uses the app's external pictures folder when the system returns one, else the internal
        // files folder.
        return File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir, name)
    }

    private fun closeCamera() {
        // Closes session, device and reader in that order and nulls each, so openCamera and the
        // capture paths see the camera as closed.
        session?.close()
        session = null
        camera?.close()
        camera = null
        imageReader?.close()
        imageReader = null
    }
}
