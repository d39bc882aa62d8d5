/*
 * Runs a camera screen that first reads colours, a receiver, a file provider package and an
 * optional save path from the launching intent, then sets the status bar colour and checks runtime
 * permissions. Once every required permission is held, it places a CameraPreviewFragment in the
 * container and builds a presenter around it, and the button handlers send taps to that presenter.
 * When a picture is saved, its path goes to PreviewImageActivity, and that screen's result is
 * passed back to the caller as images and captions extras. A permission grant runs the check
 * again. A denial either finishes the activity or opens the app's settings page once, and
 * returning from settings repeats the check.
 */
package com.welsanor.imagechooser.camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.welsanor.imagechooser.R
import com.welsanor.imagechooser.activity.PreviewImageActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.util.ArrayList

import unnamed.ImageChooserUtils
import unnamed.Singleton

@Suppress("DEPRECATION")
class CameraActivity : AppCompatActivity(), CameraContract.PictureCallback {

    /**
     * Stays null until showCameraFragment runs, so the click handlers do nothing before
     * permissions are granted.
     */
    private var presenter: CameraContract.CameraListener? = null
    /**
     * Assigned in onCreate, so onOrientationChanged must not run before that.
     */
    private lateinit var flashButton: FloatingActionButton
    private val PERMISSION_REQUEST_CODE = 555
    /**
     * Evaluates to 0, the code onActivityResult uses to recognise the preview result.
     */
    private val PREVIEW_REQUEST_CODE = 0L.toInt()
    /**
     * Set only when the dialog is shown without a rationale, so a later denial opens settings
     * instead of finishing; the flag is cleared after one use.
     */
    private var openSettingsOnDenied = false
    private val SETTINGS_REQUEST_CODE = 7711
    /**
     * Picked once by API level. From R only CAMERA is requested, from O READ_EXTERNAL_STORAGE is
     * added, and below O WRITE_EXTERNAL_STORAGE is added as well. hasPermissions must find all of
     * them, so on API 28 both CAMERA and READ must be granted.
     */
    private val requiredPermissions: Array<String> = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                arrayOf(Manifest.permission.CAMERA)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            else -> {
                arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
            }

        }
    /**
     * Whenever the intent has any extras, onCreate overwrites this with the receiver extra, which
     * becomes null if the key is absent.
     */
    private var receiver: String? = "Morgan"

    private var fileProviderPackage: String? = ""

    /**
     * Empty means no custom location. Both the presenter and startPreviewActivity branch on
     * whether it is empty.
     */
    private var customPath: String = ""

    /**
     * These resource ids are only defaults that onCreate may replace from the intent.
     */
    private var themeColor = R.color.action_bar_holo_dark_theme
    private var statusBarColor = R.color.action_bar_holo_dark_theme

    /**
     * Without a custom path the preview gets the theme, status bar colour and receiver; with one,
     * only the CUSTOM_PATH flag is sent. The file provider package is always passed, and the
     * result comes back under PREVIEW_REQUEST_CODE.
     */
    private fun startPreviewActivity(paths: ArrayList<String>) {
        val intent = Intent(this, PreviewImageActivity::class.java)
        intent.putExtra("images", paths)
        if (customPath.isEmpty()) {
            intent.putExtra(THEME_COLOR_EXTRA, themeColor)
            intent.putExtra(STATUS_BAR_COLOR_EXTRA, statusBarColor)
            intent.putExtra(RECEIVER_EXTRA, receiver)
        } else {
            intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH", true)
        }
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", fileProviderPackage)
        startActivityForResult(intent, PREVIEW_REQUEST_CODE)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkCameraPermissions() {
        // Below M, or when everything is already granted, this goes straight to the fragment.
        // Otherwise OK requests permissions and Cancel finishes; onRequestPermissionsResult calls
        // this method again, so the fragment appears only once hasPermissions passes.
        if (ImageChooserUtils.isAtLeastMarshmallow() && !ImageChooserUtils.hasPermissions(this, requiredPermissions)) {
            // The rationale flag is false on the first request and after a permanent denial, so
            // both of those cases take the settings path when denied.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                showPermissionDialog(getString(R.string.camera_needs_permission),
                        DialogInterface.OnClickListener { p0, p1 -> requestPermissions(requiredPermissions, PERMISSION_REQUEST_CODE) },
                        DialogInterface.OnClickListener { p0, p1 -> finish() })
            else
                showPermissionDialog(getString(R.string.camera_needs_permission), DialogInterface.OnClickListener { p0, p1 ->
                    openSettingsOnDenied = true
                    requestPermissions(requiredPermissions, PERMISSION_REQUEST_CODE)
                }, DialogInterface.OnClickListener { p0, p1 -> finish() })
        } else
            showCameraFragment()
    }

    override fun onPictureSaved(picture: File) {
        startPreviewActivity(arrayListOf(picture.path))
    }

    /**
     * Each call builds a new fragment and presenter; replace swaps out whatever is already in
     * flContainer, so previews do not stack.
     */
    private fun showCameraFragment() {
        val cameraFragment = CameraPreviewFragment()
        presenter = CameraLollipopPresenterImpl(this, cameraFragment, this, customPath)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContainer, cameraFragment)
                .commit()
    }

    private fun showPermissionDialog(message: String,
                                     onClickListener: DialogInterface.OnClickListener,
                                     onDismissListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.okay, onClickListener)
                .setNegativeButton(R.string.cancel, onDismissListener)
                .create().show()
    }

    /**
     * The incoming value is matched against the CAMERA_STATE constants to choose a flash icon; any
     * other value leaves the icon unchanged.
     */
    override fun onOrientationChanged(deviceOrientation: Int) {
        when (deviceOrientation) {
            CameraContract.CAMERA_STATE.capturing -> flashButton.setImageResource(R.drawable.ic_flash_auto)
            CameraContract.CAMERA_STATE.focusing -> flashButton.setImageResource(R.drawable.ic_flash_on)
            CameraContract.CAMERA_STATE.captured -> flashButton.setImageResource(R.drawable.ic_flash_off)
        }
    }

    /**
     * Only an OK preview result acts here, so a cancelled preview keeps the camera screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PREVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The GO_BACK_TO_APP flag reports a cancelled result to the caller instead of the
                // images.
                if (data != null && data.extras?.getBoolean("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP") == true) {
                    Singleton.getInstance().goBackToApp(this)
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                    return
                }
                Singleton.getInstance().onPreviewResult(this)
                // A missing extra is passed on as a null list.
                val images = data?.extras?.getStringArrayList("images")
                val captions = data?.extras?.getStringArrayList("captions")
                val intent = Intent()
                intent.putExtra("images", images)
                intent.putExtra("captions", captions)
                setResult(Activity.RESULT_OK, intent)
                finish()
                return
            }
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            // On return from settings, a full grant re-runs the check, which then shows the
            // fragment; anything else finishes.
            if (ImageChooserUtils.isAtLeastMarshmallow() && ImageChooserUtils.hasPermissions(this, requiredPermissions)) {
                checkCameraPermissions()
            } else {
                finish()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        val toolBar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.show()
        flashButton = findViewById(R.id.fabFlash)
        // Without extras every default set above stays in place.
        intent.extras?.let {
            // An absent theme colour keeps the default.
            themeColor = it.getInt(THEME_COLOR_EXTRA, themeColor)
            // A status bar colour of 0 counts as absent and keeps the default.
            statusBarColor = if (it.getInt(STATUS_BAR_COLOR_EXTRA) == 0)
                statusBarColor
            else
                it.getInt(STATUS_BAR_COLOR_EXTRA)
            receiver = it.getString(RECEIVER_EXTRA)
            fileProviderPackage = it.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE")
            // Only a non-null PATH extra replaces the empty default.
            if (it.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH") != null)
                customPath = it.getString("com.welsanor.imagechooser.activity.CameraActivity.PATH").toString()
        }
        ImageChooserUtils.setStatusBarColor(this, statusBarColor)
        // Runs last so the colours and customPath are set before showCameraFragment builds the
        // presenter.
        checkCameraPermissions()
    }

    /**
     * Sends the tap to the presenter; nothing happens while it is null.
     */
    fun onFlashClicked(view: View) {
        presenter?.onCameraOpened()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (ImageChooserUtils.allPermissionsGranted(grantResults)) {
                    checkCameraPermissions()
                } else {
                    // A denial from the no-rationale path opens the settings page, whose return is
                    // handled in onActivityResult.
                    if (openSettingsOnDenied) {
                        // Denied without rationale: let the user grant it from the app's settings page
                        startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)), SETTINGS_REQUEST_CODE)
                        openSettingsOnDenied = false
                    } else
                        finish()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Sends the tap to the presenter; nothing happens while it is null.
     */
    fun onSwitchCameraClicked(view: View) {
        presenter?.onCameraClosed()
    }

    /**
     * Sends the tap to the presenter; nothing happens while it is null.
     */
    fun onTakePictureClicked(view: View) {
        presenter?.onPreviewStarted()
    }

    /**
     * Intent keys shared with callers; the receiver key is private to this class.
     */
    companion object {
        private const val RECEIVER_EXTRA = "receiver"

        const val THEME_COLOR_EXTRA = "theme.color"
        const val STATUS_BAR_COLOR_EXTRA = "status.bar.color"
    }
}
