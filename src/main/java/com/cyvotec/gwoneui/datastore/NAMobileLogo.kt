/*
 * Describes one branding asset for the mobile screens by use code, URL, screen size and hash, with
 * string constants naming intro and login slots. Helpers take a file extension or the last URL
 * segment, and parseJson copies fields from a Gson-decoded temporary instance.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 *  모바일 로고 정보
 */
class NAMobileLogo : NAObject() {
    var useCode: String = ""
    var url: String = ""
    var screenSize: String = ""
    var hash: String = ""

    companion object {
        const val INTRO_BG_COLOR = "INTRO_BG_COLOR"
        const val INTRO_CENTER_LOGO = "INTRO_CENTER_LOGO"
        const val INTRO_BOTTOM_COPYRIGHT = "INTRO_BOTTOM_COPYRIGHT"
        const val LOGIN_BG_COLOR = "LOGIN_BG_COLOR"
        const val LOGIN_LOGO = "LOGIN_LOGO"
    }

    /**
     * Returns text after the last dot, e.g. "logo.png" gives "png"; a name without a dot comes
     * back whole.
     */
    fun getFileExtention(fullFileName: String?): String {
        return if (fullFileName==null) {
            ""
        } else {
            val tokens = fullFileName!!.split(".")
            if (tokens.isNullOrEmpty()) {
                ""
            } else {
                tokens[tokens.size - 1]
            }
        }
    }

    /**
     * Returns the last "/" segment of url, e.g. "a/b/logo.png" gives "logo.png"; a trailing slash
     * gives "".
     */
    fun getFileName(): String {
        val tokens = url.split("/")
        return if (tokens.isNullOrEmpty()) {
            ""
        } else {
            tokens[tokens.size - 1]
        }
    }


    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson<NAMobileLogo>(jsonObject.toString(), NAMobileLogo::class.java)

        useCode = data.useCode
        url = data.url
        screenSize = data.screenSize
        hash = data.hash
    }

    override fun toString(): String {
        return "NAMobileLogo(useCode='$useCode', url='$url', screenSize='$screenSize', hash='$hash')"
    }

}
