/*
 * Describes one message's file and works out from its attachment type and MIME type which kind it
 * is and where it is kept on the device. The kind checks run in order: a voice clip counts as
 * audio whatever its MIME type, and getFile picks the directory of the first kind that matches.
 */
package com.welsanor.messaging.v2.data

import java.io.File
import java.io.Serializable
import unnamed.ImageFileDirectory

/**
 * The file sent with the message [inMessageId]: its server file [id], [size] in bytes, file
 * [name] and MIME [fileType]. [attachmentType] is 1 for a voice clip and 0 for any other file.
 */
data class Attachment(
        var inMessageId: String = "",
        var id: String = "",
        var size: Long = 0,
        var name: String = "",
        var fileType: String = "",
        var attachmentType: Int = 0) : Serializable {

    /**
     * True for a voice clip even when its MIME type is not audio, which in turn makes isImage and
     * isVideo false.
     */
    val isAudio: Boolean
        get() = attachmentType == 1 || fileType.startsWith("audio")

    val isImage: Boolean
        get() = !isAudio && fileType.startsWith("image")

    val isVideo: Boolean
        get() = !isAudio && fileType.startsWith("video")

    /**
     * Where the file is kept on the device: voice clips, images and videos by their kind, other
     * files by whether they were received or sent.
     */
    fun getFile(isIncoming: Boolean): File {
        val directory = when {
            isAudio -> ImageFileDirectory.audioDirectory()
            isImage -> ImageFileDirectory.imageDirectory()
            isVideo -> ImageFileDirectory.videoDirectory()
            isIncoming -> ImageFileDirectory.incomingDirectory()
            else -> ImageFileDirectory.outgoingDirectory()
        }
        return File(directory, File(name).name)
    }
}
