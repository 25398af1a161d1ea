/*
 * Bit flags: mail, note and bio are 1, 2 and 4, all is 7, none is 0.
 */
package com.cyvotec.gwoneui.datastore

enum class ModuleKindType(val value: Int) {
    none(0),
    mail(1 shl 0),
    note(1 shl 1),
    bio(1 shl 2),
    all(mail.value or note.value or bio.value)
}
