/*
 * Base type for the data classes: each subclass fills itself from JSON in parseJson, and the
 * shared helpers serialize any instance back to JSON through Gson.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 *  부모 Object
 */
abstract class NAObject {
    lateinit var tag: String

    abstract fun parseJson(jsonObject: JSONObject)

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        val jsonString = Gson().toJson(this)
        return JSONObject(jsonString)
    }

    fun toJSONObjectString(): String {
        return Gson().toJson(this)
    }
}
