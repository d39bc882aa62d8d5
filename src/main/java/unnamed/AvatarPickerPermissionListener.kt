/*
 * Once permission is granted, shows a dialog of image options read from the image_options array.
 * The chosen index selects camera capture or the picker. It then builds an ImageChooserManager,
 * stores it on the view model, attaches an AvatarImageChooserListener to it, starts it and
 * registers it as the activity's result listener.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface

import welsanor.com.root.R

import org.linphone.RootMainActivity

internal class AvatarPickerPermissionListener(private val activity: Activity, private val viewModel: AvatarProfileViewModel) : TransferTabListener.TransferTabCallback {
    override fun onPermissionGranted() {
        val items = viewModel.mApplication!!.resources.
                getStringArray(R.array.image_options) as Array<CharSequence?>
        AppSettings.createAlertDialogBuilder(activity).setItems(items) { di: DialogInterface, i: Int -> handleImageOption(viewModel, activity, di, i) }.create().show()
    }

    override fun onPermissionDenied() {
        // Do nothing
    }

    companion object {
        private fun handleImageOption(viewModel: AvatarProfileViewModel, activity: Activity, di: DialogInterface, i: Int) {
            di.dismiss()
            // Index 0 selects camera capture, and every other index falls through to the picker.
            val requestCode = if (i == 0) REQUEST_IMAGE_CAPTURE else REQUEST_IMAGE_PICKER
            // Stored on the view model rather than in a local variable, so the manager outlives
            // this dialog callback.
            viewModel.mImageChooserManager = ImageChooserManager(activity, requestCode, ImageFileDirectory.imageDirectory().path, false,
                    FeatureFlags.isThumbnailEnabled())
            viewModel.mImageChooserManager.setImageChooserListener(AvatarImageChooserListener(activity, viewModel))
            // An exception from choose() or from the RootMainActivity cast is printed and its
            // message is published through errorMessage. In that case the manager is never
            // registered as a result listener.
            try {
                viewModel.mImageChooserManager.choose()
                (activity as RootMainActivity).setActivityResultListener(viewModel.mImageChooserManager)
            } catch (e: Exception) {
                e.printStackTrace()
                viewModel.errorMessage.value = e.message
            }
        }

        private const val REQUEST_IMAGE_CAPTURE = 294
        private const val REQUEST_IMAGE_PICKER = 291
    }
}
