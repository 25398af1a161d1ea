package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context

import com.cyvotec.naonpasslib.fido.AuthenticatorInfo

/**
 * Storage contract for token SEED values. Every call is scoped by the AuthenticatorInfo it is
 * given, and a Boolean result reports success.
 */
interface  SaveMethod {
    /* saveSeedData()
     * [in] context  :
     * [in] token    : Token SEED 값
     * [in] info     : Authenticator 정보
     * [out] boolean : true (성공), false(실패)
     * 설명 :
            Authenticator별 Token SEED값을 저장한다.
     */
    fun saveSEEDData(context: Context, token: String, info : AuthenticatorInfo) : Boolean
 
    /* loadSeedData()
    * [in] context    :
    * [in] token_key  : Token SEED 키
    * [in] pass_key   : PASS Key 값
    * [in] info       : Authenticator 정보
    * [out] boolean : true (성공), false(실패)
    * 설명 :
            Token SEED값을 가져온다.
    */
    fun loadSEEDData(context: Context, token_key: String, pass_key: String, info: AuthenticatorInfo) : Boolean
 
    /* deleteSeedData()
    * [in] context    :
    * [in] token_key  : Token SEED 키
    * [in] info       : Authenticator 정보
    * [out] boolean : true (성공), false(실패)
    * 설명 :
            Token SEED값을 삭제한다.
    */
    fun deleteSEEDData(context: Context, token_key: String, info: AuthenticatorInfo) : Boolean

    /* getUserAAIDKey()
    * [in] AuthenticatorInfo :
    * [out] String :  해당 Authenticator의 사용자 AAID Key
    */
    fun getUserAAIDKey(info :AuthenticatorInfo) : String
}
