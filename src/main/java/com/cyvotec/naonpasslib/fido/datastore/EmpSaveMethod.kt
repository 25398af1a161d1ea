/*
 * Keeps an AuthenticatorInfo's registration fields in per-user string preferences in encrypted
 * form, so they can be restored later. saveSEEDData turns selected fields into short-keyed JSON
 * and encrypts it with KISA_SEED_CBC using a fresh random key and IV. The hex ciphertext is stored
 * under the user-AAID key, and the key and IV, each encrypted with FidoCertificate.encrypt, are
 * stored under that key plus "_S". loadSEEDData reverses these steps and writes the fields back
 * into the given info; deleteSEEDData removes both entries. The storage key comes from empId plus
 * aaID, and the domain parameter is not read here.
 */
package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.ErrorLogUtil
import com.cyvotec.naonpasslib.fido.FidoCertificate
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.getJsonStringData
import com.cyvotec.naonpasslib.fido.common.hexToByteArray
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.cyvotec.naonpasslib.fido.crypto.KISA_SEED_CBC
import org.json.JSONObject
import java.security.SecureRandom

class EmpSaveMethod : SaveMethod{
    /**
     * Suffix that separates the entry holding the encrypted key and IV from the ciphertext entry,
     * which uses the bare user-AAID key.
     */
    val KEY_SEED      = "_S"
    /**
     * Joins the encrypted key and IV into one stored value; loading takes the first two pieces
     * after splitting, so neither encrypted string may contain this character.
     */
    val KEY_DELIMITER = ";"

    /**
     * Plain concatenation with no separator, e.g. empId "E1" and aaID "A9" give "E1A9"; it serves
     * both as the preference key and as the FidoCertificate key.
     */
    override fun getUserAAIDKey(info:AuthenticatorInfo):String {
        return info.empId + info.aaID
    }


    /**
     * Returns true only after both preference entries are written; an empty ciphertext or empty
     * encrypted key/IV, or any exception, gives false.
     */
    override fun saveSEEDData(context:Context, domain:String, info:AuthenticatorInfo):Boolean{
        NAFidoLog.logT( "AuthenticatorInfo saveSEEDData()")
        try {
            val userAAIDKey = getUserAAIDKey(info)

            // A new key and IV are drawn on every save, so the ciphertext and its key/IV entry
            // must always be replaced together; an older ciphertext cannot be read with a newer
            // key.
            val seedKey = SecureRandom.getSeed(16)
            val seedIV = SecureRandom.getSeed(16)

            val metaString = getUserInfoJson(info)
            val plainText = metaString.toByteArray(Charsets.UTF_8)

            val cipherText = KISA_SEED_CBC.SEED_CBC_Encrypt(seedKey, seedIV, plainText, 0, plainText.size)

            val seedCipherMetaString = cipherText.toHexString()
            // Key and IV are hex-encoded before encryption under userAAIDKey, so loading needs the
            // same empId and aaID, or an explicit aaidKey equal to that concatenation.
            val encKeyString = FidoCertificate.encrypt(userAAIDKey, seedKey.toHexString())
            val encIVString = FidoCertificate.encrypt(userAAIDKey, seedIV.toHexString())

            // The ciphertext goes under the base key and "encKey;encIV" under base key plus "_S",
            // both scoped by info.userID.
            if (cipherText.isNotEmpty() && encKeyString.isNotEmpty() && encIVString.isNotEmpty()) {
                // 로컬 DB에 저장
                NAAppPassLibProperty.setStringPreference(context, info.userID, userAAIDKey, seedCipherMetaString)         // seedCipherMetaString
                // SEED 복호화 키를 저장(SharedPreferance)
                NAAppPassLibProperty.setStringPreference(context, info.userID, userAAIDKey + KEY_SEED, encKeyString + KEY_DELIMITER + encIVString)  // encKeyIVString

                return true
            } else {
                NAFidoLog.log(">>> saveSEED 실패")
            }
        } catch (e: Exception) {
            ErrorLogUtil.logError(">>> ", e, NAFidoLog)
        }
        return false
    }


    /**
     * A non-empty aaidKey overrides the derived key. Returns true only when both entries exist,
     * the key and IV decrypt to non-empty strings and the JSON parses; on success the fields in
     * info are overwritten.
     */
    override fun loadSEEDData(context:Context, domain:String, aaidKey:String, info:AuthenticatorInfo):Boolean{
        NAFidoLog.logT( "AuthenticatorInfo loadSEEDData()")
        try {
            val userAAIDKey = aaidKey.ifEmpty { getUserAAIDKey(info) }

            NAFidoLog.log(">>> userAAID = $userAAIDKey")


            // SEED 복호
            val encKeyIVString = NAAppPassLibProperty.getStringPreference(context, info.userID, userAAIDKey + KEY_SEED)

            if (encKeyIVString != null) {
                // If the stored value has no delimiter, reading index 1 throws, and the catch
                // below turns that into false.
                val tmpStringArray = encKeyIVString.split(KEY_DELIMITER)

                val encKeyString = tmpStringArray[0]
                val encIVString = tmpStringArray[1]

                val seedKeyHexString = FidoCertificate.decrypt(userAAIDKey, encKeyString)
                val seedIVHexString = FidoCertificate.decrypt(userAAIDKey, encIVString)

                // 복호화된 SEED key 및 IV값이 존재할 경우
                if (seedKeyHexString.isNotEmpty() && seedIVHexString.isNotEmpty()) {
                    // The hex strings are turned back into the raw 16-byte key and IV that were
                    // used for encryption.
                    val seedKey = hexToByteArray(seedKeyHexString) // seedKey
                    val seedIV = hexToByteArray(seedIVHexString)  // seedIV

                    val seedCipherMetaString = NAAppPassLibProperty.getStringPreference(context, info.userID, userAAIDKey)

                    NAFidoLog.log(">>> seedEnc : $seedCipherMetaString")

                    if (seedCipherMetaString != null) {
                        val cipherText = hexToByteArray(seedCipherMetaString)

                        if (cipherText != null) {
                            // Decrypts with the same key and IV that saveSEEDData generated,
                            // reversing the encryption step.
                            val plainText = KISA_SEED_CBC.SEED_CBC_Decrypt(seedKey, seedIV, cipherText, 0, cipherText.size)

                            val metaData = String(plainText, Charsets.UTF_8)

                            NAFidoLog.log(">>> seedPlain : $metaData")

                            // Copies the decoded fields into info in place; the result reports
                            // whether parsing succeeded.
                            val result = loadUserInfo(metaData, info)

                            return result
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogUtil.logError(">>> ", e, NAFidoLog)
        }
        return false
    }


    override fun deleteSEEDData(context:Context, domain:String, info:AuthenticatorInfo):Boolean{
        NAFidoLog.logT( "AuthenticatorInfo loadSEEDData()")
        // The first delete runs before the && expression, so both deletes always execute even if
        // the second key is missing.
        val metaDeleted = NAAppPassLibProperty.deleteStringPreference(context, info.userID, getUserAAIDKey(info))
        // True only when both deletes report success.
        return NAAppPassLibProperty.deleteStringPreference(context, info.userID, getUserAAIDKey(info) + KEY_SEED) && metaDeleted
    }


    /*
     * json데이터 생성
     *
     * @param info 회원정보
     * @return 생성된  json데이터
     */
    private fun getUserInfoJson(info:AuthenticatorInfo): String {
        NAFidoLog.logT( "AuthenticatorInfo getUserInfoJson()")
        try {
            // Single-letter keys "a" to "f" must match the letters read back in loadUserInfo, or
            // restored fields come back wrong.
            val json = JSONObject()
            json.put("a", info.userID)
            json.put("b", info.aaID)
            json.put("c", info.appID)
            json.put("d", info.keyID)
            json.put("e", info.confirmData)
            json.put("f", info.loginIdType)

            NAFidoLog.log(">>> MetaData json : "+json)

            return json.toString()
        } catch (e: Exception) {
            ErrorLogUtil.logError(">>> ", e, NAFidoLog)
        }
        // Returned only when building the JSON throws.
        return ""
    }


    /*
     * json데이터를 파싱한다.
     *
     * @param jsonData Json데이터
     * @param info     회원정보
     * @return 파싱한 결과값
     */
    private fun loadUserInfo(jsonData: String, info:AuthenticatorInfo):Boolean {
        NAFidoLog.logT( "AuthenticatorInfo loadUserInfo()")
        NAFidoLog.log(">>> jsonData : $jsonData")
        try {
            // Text that is not valid JSON, for example plaintext from a mismatched key, throws
            // here and yields false. Fields are assigned in order, so a failure partway through
            // leaves info partly updated.
            val json = JSONObject(jsonData)
            info.userID = json.getJsonStringData("a")
            info.aaID = json.getJsonStringData("b")
            info.appID = json.getJsonStringData("c")
            info.keyID = json.getJsonStringData("d")
            info.confirmData = json.getJsonStringData("e")
            info.loginIdType = json.getJsonStringData("f")
            return true
        } catch (e: Exception) {
            ErrorLogUtil.logError(">>> ", e, NAFidoLog)
        }
        return false
    }
}
