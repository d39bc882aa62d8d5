/*
 * Hands a picked picture's file path to a listener, which gets either the picture or an error
 * text; Serializable lets it go into a Bundle.
 */
package unnamed

import java.io.Serializable

/**
 * A picture the user took or picked, kept on the device at [filePath].
 */
class ChosenImage(private val filePath: String) : Serializable {
    fun getFilePath(): String = filePath
}

/**
 * Hears the picture the user took or picked (ImageChooserManager), or why there is none.
 */
interface ImageChooserListener {
    fun onImageChosen(image: ChosenImage)

    fun onError(reason: String)
}
