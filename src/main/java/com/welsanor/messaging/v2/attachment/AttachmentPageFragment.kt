/*
 * Renders one attachment page from the MessageDetails and FileProvider authority that newInstance
 * puts into its arguments. An image already on disk is loaded at the screen's width; anything
 * else, including an image not downloaded yet, shows its name and formatted size. Tapping the page
 * checks the file again and hands it to a viewing app through a content URI.
 */
package com.welsanor.messaging.v2.attachment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import unnamed.FileSizeFormatter
import unnamed.ImageLoader

/**
 * One attachment of the pager: a picture shown whole, any other file by its name and size, opened
 * in an app that shows it when tapped.
 */
class AttachmentPageFragment : Fragment(R.layout.fragment_attachment_page) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only newInstance sets this argument, so a fragment created any other way fails this
        // cast.
        val details = requireArguments().getSerializable(ARG_MESSAGE) as MessageDetails
        // With no attachment the page stays as the layout draws it, and taps are not handled.
        val attachment = details.attachment ?: return
        val file = attachment.getFile(details.message.isIncoming)
        val image = view.findViewById<ImageView>(R.id.iv_attachment)
        val fileInfo = view.findViewById<View>(R.id.ll_file)
        if (attachment.isImage && file.exists()) {
            image.visibility = View.VISIBLE
            fileInfo.visibility = View.GONE
            ImageLoader(requireContext()).load(file.path, image, resources.displayMetrics.widthPixels)
        } else {
            image.visibility = View.GONE
            fileInfo.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_file_name).text = attachment.name
            view.findViewById<TextView>(R.id.tv_file_size).text = FileSizeFormatter.format(attachment.size, false)
        }
        // The file is checked at tap time, so a download that ends after the page is shown can
        // still be opened.
        view.setOnClickListener { openFile(file, attachment.fileType) }
    }

    private fun openFile(file: java.io.File, mimeType: String) {
        if (!file.exists()) {
            Toast.makeText(requireContext(), R.string.attachment_not_downloaded, Toast.LENGTH_SHORT).show()
            return
        }
        val authority = requireArguments().getString(ARG_FILE_PROVIDER) ?: ""
        // The authority must match a FileProvider declared by the app and cover the file's folder,
        // or getUriForFile throws.
        val uri = FileProvider.getUriForFile(requireContext(), authority, file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType.ifEmpty { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.attachment_no_viewer, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_FILE_PROVIDER = "file_provider"

        /** The page of the message's attachment; [fileProviderPackage] shares the file to viewers. */
        fun newInstance(messageDetails: MessageDetails, fileProviderPackage: String): AttachmentPageFragment {
            val fragment = AttachmentPageFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_MESSAGE, messageDetails)
                putString(ARG_FILE_PROVIDER, fileProviderPackage)
            }
            return fragment
        }
    }
}
