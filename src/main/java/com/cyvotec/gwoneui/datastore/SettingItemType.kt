package com.cyvotec.gwoneui.datastore

/**
 *  설정 항목 타입
 */
enum class SettingItemType {
    /**
     * name() and valueOf() include the trailing underscore on these constants.
     */
    default_,
    switch_,               // 스위치 형태
    textFiled,          // 텍스트 입력 상태일 경우
    radio,
    textField_radio,    // textFiled 와 radio 함께 사용할 때
    button,
    checkBox,           // 단순 체크 상태
    custom
}
