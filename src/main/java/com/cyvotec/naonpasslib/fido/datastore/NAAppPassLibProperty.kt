/*
 * Provides static helpers over private SharedPreferences files. Each call opens the file by name
 * and reads, writes or removes one key. Writes go through commit, so they finish before the call
 * returns.
 */
package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context
import android.content.SharedPreferences

object NAAppPassLibProperty {
    @JvmStatic
    fun deleteStringPreference(context: Context, name :String, key :String) : Boolean{
        // Returns commit's result, which is true only when the removal was written.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).commit()
    }

    @JvmStatic
    fun getStringPreference(context: Context, name :String, key :String) : String? {
        // A missing key yields "" rather than null.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "")
    }

    @JvmStatic
    fun setPropertyStringSet(context: Context, name :String, key :String, value :Set<String>) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        editor.putStringSet(key, value)
        // commit writes synchronously, but its boolean result is not passed back to the caller.
        editor.commit()

    }

    @JvmStatic
    fun setStringPreference(context: Context, name :String, key :String, value :String) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun getPropertyStringSet(context: Context, name :String, key :String) : MutableSet<String> {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getStringSet(key, mutableSetOf<String>())?.toMutableSet() ?: mutableSetOf()
    }
}
