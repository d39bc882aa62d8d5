/*
 * Maps the lower-cased last extension of a file name to a colour resource, and falls back to the
 * "other" colour.
 */
package unnamed

import com.welsanor.messaging.R

/**
 * The colour a file is shown in, by the kind its name's extension tells.
 */
object FileTypeUtils {
    @JvmStatic
    fun getColorRes(fileName: String): Int = when (fileName.substringAfterLast('.', "").lowercase()) {
        "pdf" -> R.color.file_type_pdf
        "doc", "docx", "odt", "rtf", "txt" -> R.color.file_type_document
        "xls", "xlsx", "ods", "csv" -> R.color.file_type_sheet
        "ppt", "pptx", "odp" -> R.color.file_type_slides
        "zip", "rar", "7z", "gz", "tar" -> R.color.file_type_archive
        else -> R.color.file_type_other
    }
}
