/*
 * Holds a skin color as an android Color object plus hex-string and integer forms; parseJson
 * copies all three from a Gson-decoded temporary instance.
 */
package com.cyvotec.gwoneui.datastore

import android.graphics.Color

import com.google.gson.Gson

import org.json.JSONObject

class NASkinColor : NAObject() {
    var color: Color = Color()
    var hexColor: String = ""
    var integerColor: Int = 0

    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson<NASkinColor>(jsonObject.toString(), NASkinColor::class.java)

        color = data.color
        hexColor = data.hexColor
        integerColor = data.integerColor
    }

}
