/*
 * A single shared instance that maps path strings to files; find returns null for an empty name or
 * for a path that is not an existing regular file.
 */
package unnamed

import java.io.File

/**
 * Turns the names the image chooser passes between its screens (the images' paths) into files.
 */
class ImageFileHelper private constructor() {

    fun getFile(name: String?): File = File(name.orEmpty())

    /**
     * The file of that name, or null when there is none.
     */
    fun find(name: String?): File? = getFile(name).takeIf { !name.isNullOrEmpty() && it.isFile }

    companion object {
        private val instance = ImageFileHelper()

        @JvmStatic
        fun getInstance(): ImageFileHelper = instance
    }
}
