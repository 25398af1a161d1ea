/*
 * Pairs a language code with its display name; parseJson copies both from a Gson-decoded temporary
 * instance, and NADataStore looks entries up by code.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 *  언어 정보 클래스
 */
class NALanguage(
    var code: String = "",
    var name: String = ""
) : NAObject() {

    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson<NALanguage>(jsonObject.toString(), NALanguage::class.java)

        code = data.code
        name = data.name
    }

    override fun toString(): String {
        return "NALanguage(code='$code', name='$name')"
    }

}
