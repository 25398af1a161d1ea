/*
 * Small conversion helpers: a JSON string lookup that returns an empty string instead of throwing,
 * and conversion between lowercase hex text and byte arrays. Each helper is also available as a
 * plain top-level function under its own JVM name, so Java callers can use either form.
 */
package com.cyvotec.naonpasslib.fido.common

import com.cyvotec.naonpasslib.fido.ErrorLogUtil
import org.json.JSONObject

fun JSONObject.getJsonStringData(name: String): String {
    try {
        return getString(name)
    } catch (e: Exception) {
        // A missing key is logged and becomes the empty string, so callers cannot tell an absent
        // key from an empty value.
        ErrorLogUtil.logError(">>> e = ", e, NAFidoLog)
    }

    return ""
}

fun String.hexToByteArray(): ByteArray {
    if (this.isEmpty()) {
        return ByteArray(0)
    }

    // Two characters make one byte, so "0aff" gives [10, -1]. With an odd length the last
    // character is dropped because the size rounds down, and a non-hex pair makes toInt throw.
    val byteArray = ByteArray(this.length / 2)

    for (i in byteArray.indices) {
        val index = i * 2

        val byte = this.substring(index, index + 2)

        byteArray[i] = byte.toInt(16).toByte()
    }

    return byteArray
}

fun ByteArray.toHexString(): String {
    if (this.isEmpty()) {
        return ""
    }
    val builder = StringBuffer(this.size * 2 /* 2 hex digits per byte */)

    for (i in this.indices) {
        // Masking with 0xff maps a negative byte to 0..255, and the leading zero plus the
        // last-two-characters cut pads the result, so -1 gives "ff" and 5 gives "05".
        val digit = "0" + Integer.toHexString(0xff and this[i].toInt())
        val fragment = digit.substring(digit.length - 2)
        builder.append(fragment)
    }

    return builder.toString()
}

// The same helpers in call form (receiver as first argument), as some callers use them.
@JvmName("getJsonStringDataOf")
fun getJsonStringData(json: JSONObject, name: String): String = json.getJsonStringData(name)

@JvmName("hexToByteArrayOf")
fun hexToByteArray(hex: String): ByteArray = hex.hexToByteArray()

@JvmName("toHexStringOf")
fun toHexString(bytes: ByteArray): String = bytes.toHexString()
