/*
 * Connects an image chooser to an upload. A chosen image is uploaded through ImageUploadTask on
 * the UI thread, and a chooser error message is published to the view model's errorMessage.
 */
package unnamed

import android.app.Activity

import com.welsanor.messaging.common.Messaging

internal class AvatarImageChooserListener(private val activity: Activity, private val viewModel: AvatarProfileViewModel) : ImageChooserListener {
    override fun onImageChosen(image: ChosenImage) {
        activity.runOnUiThread { uploadImage(activity, image, viewModel) }
    }

    override fun onError(reason: String) {
        viewModel.errorMessage.value = reason
    }

    companion object {
        private fun uploadImage(activity: Activity, image: ChosenImage?, viewModel: AvatarProfileViewModel) {
            // Uploads as JPEG, tagged with the local messaging user id taken from the view model's
            // application.
            val imageUploadTask = ImageUploadTask(
                    activity, image, "image/jpeg",
                    false, Messaging.getInstance().getLocalUserId(viewModel.mApplication))
            imageUploadTask.execute()
        }
    }
}
