package com.cyvotec.naonpasslib.fido.viewmodel

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cyvotec.naonpasslib.fido.datastore.FIDO_AUTHENTICATOR

/**
 * State shared by NAAppPassActivity and its fragments.
 * type : 0 = 등록, 1 = 인증, 2 = 등록해지
 */
class PagerViewModel : ViewModel() {
    val type = MutableLiveData<Int>()
    val allowedAuthenticators = MutableLiveData<List<String>>()
    val confirmData = MutableLiveData<String>()
    val authenticator = MutableLiveData<FIDO_AUTHENTICATOR>()

    // The activity's handler, set in NAAppPassActivity.onCreate.
    lateinit var handler: Handler

    // The complete screen closes by itself when this is true.
    var autoClose = false
}
