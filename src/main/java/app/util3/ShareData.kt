/*
 * Immutable description of one shared item; every field except type has a default, so callers pass
 * only what applies.
 */
package app.util3

import android.net.Uri

data class ShareData(
    val uri : Uri = Uri.EMPTY,
    val type : ShareContentType,
    val name : String = "",
    val ext : String = "",
    val byteSize : Long = 0,
    val kbSize : Int = 0,
    val text : String = "",
    val filePath : String = "",
    val base64Data : String = "",
)
