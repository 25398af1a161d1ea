package app.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null-safe reads of push payload fields.
 */
object JsonUtils {

    /** A missing key or a JSON null gives null. */
    @JvmStatic
    fun getString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.getString(key)

    /** A missing key gives an empty object. */
    @JvmStatic
    fun getJSONObject(json: JSONObject, key: String): JSONObject =
        json.optJSONObject(key) ?: JSONObject()

    /** A missing key gives an empty array. */
    @JvmStatic
    fun getJSONArray(json: JSONObject, key: String): JSONArray =
        json.optJSONArray(key) ?: JSONArray()

    /** A missing key gives 0. */
    @JvmStatic
    fun getInt(json: JSONObject, key: String): Int = json.optInt(key, 0)
}
