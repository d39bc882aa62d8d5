/*
 * Shows the camera preview on an AutoFitTextureView and reports texture surface events to the
 * presenter given through setPresenter. When the surface becomes available its size goes to
 * onPictureSizeChanged, and later size changes go to onPreviewSizeChanged. onStart starts the
 * presenter, and if the surface already exists it reports the size right away, because no
 * availability callback would follow.
 */
package com.welsanor.imagechooser.camera

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.welsanor.imagechooser.R

import unnamed.CameraView

class CameraPreviewFragment : Fragment(), CameraView {

    /**
     * Stays null until setPresenter runs; events that arrive earlier are dropped.
     */
    private var presenter: PreviewListener? = null

    /**
     * Assigned in onActivityCreated, which runs before onStart, the first place this is read.
     */
    private lateinit var textureView: AutoFitTextureView

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            presenter?.onPreviewSizeChanged(width, height)
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            presenter?.onPictureSizeChanged(width, height)
        }
    }

    override fun setPresenter(presenter: CameraContract.CameraListener?) {
        // The presenter must also implement PreviewListener, or this cast throws.
        this.presenter = presenter as PreviewListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_lollipop, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        textureView = view?.findViewById<View>(R.id.tvTextureView) as AutoFitTextureView
        textureView.surfaceTextureListener = surfaceTextureListener
    }

    override fun getTextureView(): TextureView = textureView

    override fun onStart() {
        super.onStart()
        presenter?.start()
        // After a stop and start the surface may still be alive, so its size is sent directly.
        if (textureView.isAvailable)
            presenter?.onPictureSizeChanged(textureView.width, textureView.height)
        else
            textureView.surfaceTextureListener = surfaceTextureListener
    }

    /**
     * Tells the presenter before the fragment finishes being destroyed.
     */
    override fun onDestroy() {
        presenter?.onCameraError()
        super.onDestroy()
    }

}
