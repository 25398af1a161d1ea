/*
 * Mutable holder of a nullable use code and color string.
 */
package com.cyvotec.gwoneui.datastore

class ColorInfo{
    var useCode: String? = null
    var color: String? = null

    override fun toString(): String {
        return "ColorInfo(useCode=$useCode, color=$color)"
    }
}
