/*
 * Describes one main-menu entry by title, URL, menu code and a count; parseJson copies all four
 * fields from a Gson-decoded temporary instance into this one.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 *  메인 메뉴 데이터
 */
class NAGwMenu(
    var title: String = "",
    var menuUrl: String = "",
    var menuCd: String = "",
    var count: Int = 0
): NAObject() {
    override fun parseJson(jsonObject: JSONObject) {
        val data = Gson().fromJson<NAGwMenu>(jsonObject.toString(), NAGwMenu::class.java)

        title = data.title
        menuUrl = data.menuUrl
        menuCd = data.menuCd
        count = data.count
    }

    override fun toString(): String {
        return "NAGwMenu(title='$title', menuUrl='$menuUrl', menuCd='$menuCd', count=$count)"
    }

}
