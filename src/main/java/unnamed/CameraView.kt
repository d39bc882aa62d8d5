/*
 * Lets a camera presenter attach itself to the preview view and reach its TextureView.
 */
package unnamed

import android.view.TextureView
import com.welsanor.imagechooser.camera.CameraContract

/**
 * The camera screen's preview, as its presenter sees it: the texture the preview is drawn on.
 */
interface CameraView {
    fun setPresenter(presenter: CameraContract.CameraListener?)

    fun getTextureView(): TextureView
}
