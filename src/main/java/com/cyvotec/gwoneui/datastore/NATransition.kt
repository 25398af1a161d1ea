/*
 * Lists the screen transition effects callers can request, from none to fades.
 */
package com.cyvotec.gwoneui.datastore

/**
 *  화면 전환 효과
 */
enum class NATransition {
    none,
    popup,
    leftToRight,
    rightToLeft,
    bottomToTop,
    topToBottom,
    flipToLeft,
    flipToRight,
    fadeIn,
    fadeOut
}
