package com.cyvotec.gwoneui.datastore

/**
 *  툴바 버튼 이름 정의
 */
enum class ToolbarButtonName {
    /**
     * Ordinals follow declaration order, so inserting a constant shifts every one after it.
     */
    none,
    home,
    prev,
    next,
    refresh,
    search,
    multi,
    menu
}
