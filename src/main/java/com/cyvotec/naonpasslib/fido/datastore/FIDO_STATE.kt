/*
 * Integer screen or flow states compared by value; the numbers are unique but not contiguous,
 * skipping 2 and 6. A new state needs an unused number, because reusing one would make two states
 * indistinguishable.
 */
package com.cyvotec.naonpasslib.fido.datastore

object FIDO_STATE {
    const val LOADING                 :Int = 0
    const val SELECT                  :Int = 1
    const val REG_FP                  :Int = 3
    const val REG_PASSCODE            :Int = 4
    const val REG_PATTERN             :Int = 5
    const val COMPLETE                :Int = 7
    const val AUTH                    :Int = 8
    const val DEREG                   :Int = 9
    const val CANCEL                  :Int = 10
    const val SUCCESS                 :Int = 11
    const val DEREG_COMPLETE          :Int = 12
    const val RETRY                   :Int = 13
    const val SELECT_AUTHENTICATOR    :Int = 14
    const val MOVE_AUTHENTICATOR      :Int = 15
    const val REG_AUTH_COMPLETE       :Int = 16
    const val ALERT                   :Int = 17
}
