/*
 * Values are bit flags: all(7) equals mail(1), note(2) and bio(4) combined.
 */
package com.cyvotec.gwoneui.datastore

/**
 *  메시지 종류 정의
 */
enum class NoticeKindType(val value: Int) {
    none(0),
    mail(1),
    note(2),
    bio(4),
    all(7)
}
