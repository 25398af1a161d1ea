/*
 * Persists an AuthenticatorInfo and its nested login info as SEED-CBC encrypted preference entries
 * scoped to a domain, and restores or deletes them. saveSEEDData turns each object into a
 * positional JSON array and encrypts both under one fresh random 16-byte key and IV. It writes
 * three hex entries under a per-user key: the user ciphertext, the login ciphertext with suffix
 * _LoginInfo, and "key;iv" with suffix _S. It also adds that key to a string set stored under the
 * domain name. loadSEEDData reads the entries back, decrypts them and fills the objects by array
 * index, and deleteSEEDData removes all of them.
 */
package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context
import com.cyvotec.naonpasslib.fido.AuthenticatorInfo
import com.cyvotec.naonpasslib.fido.ErrorLogUtil
import com.cyvotec.naonpasslib.fido.FidoLoginInfo
import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.hexToByteArray
import com.cyvotec.naonpasslib.fido.common.toHexString
import com.cyvotec.naonpasslib.fido.crypto.KISA_SEED_CBC
import java.security.SecureRandom
import org.json.JSONArray

/**
 * The storage key for a user comes only from the gateway domain, employee id and aaID. All three
 * entries written per user must be saved, read and deleted under that same derived key.
 */
class DomainSaveMethod : SaveMethod {

    /**
     * Preference key suffixes and the delimiter between the stored key and IV
     * */
    val KEY_SEED: String = "_S"
    val KEY_DELIMITER: String = ";"
    /**
     * Suffix of the entry that holds the encrypted login info; the encrypted user info sits under
     * the bare userAAID.
     */
    val KEY_LoginInfo: String = "_LoginInfo"

    /**
     * Field order here defines the stored format. loadLoginInfo reads the same positions, for
     * example sslSupport at 1 as a boolean and skinColorIndex at 12 as an int, so adding or
     * reordering a field means changing both methods together. On any exception this returns an
     * empty string, which saveSEEDData still encrypts.
     */
    private fun createLoginInfoJson(info: FidoLoginInfo): String {
        NAFidoLog.logT("DomainSaveMethod createLoginInfoJson()")
        try {

            val metaData = JSONArray()
            metaData.put(info.gwDomain)
            metaData.put(info.sslSupport)
            metaData.put(info.sslPort)
            metaData.put(info.language)
            metaData.put(info.gwMobilePushDomain)
            metaData.put(info.gwMobileDomain)
            metaData.put(info.userId)
            metaData.put(info.password)
            metaData.put(info.empId)
            metaData.put(info.cmpId)
            metaData.put(info.deptId)
            metaData.put(info.cmpName)
            metaData.put(info.skinColorIndex)
            metaData.put(info.autoLogin)
            metaData.put(info.startScreenIndex)
            metaData.put(info.shortcutScreenIndex)
            metaData.put(info.gwLoginMethod)

            // The array holds the password, so only its size is logged
            NAFidoLog.log(">>> MetaData json : ${metaData.length()} items")

            return metaData.toString()
        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return ""
    }

    /**
     * Positions 0 to 5 (userID, aaID, appID, keyID, confirmData, loginIdType) must match the
     * indices read in loadUserInfo. An empty string is returned on failure.
     */
    private fun createUserInfoJson(info: AuthenticatorInfo): String {
        NAFidoLog.logT("DomainSaveMethod createUserInfoJson()")
        try {

            val metaData = JSONArray()
            metaData.put(info.userID)
            metaData.put(info.aaID)
            metaData.put(info.appID)
            metaData.put(info.keyID)
            metaData.put(info.confirmData)
            metaData.put(info.loginIdType)

            NAFidoLog.log(">>> MetaData json : $metaData")

            return metaData.toString()
        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return ""
    }

    private fun getUserInfoJson(info: AuthenticatorInfo): String {
        NAFidoLog.logT("DomainSaveMethod getUserInfoJson()")
        try {

            val metaData = JSONArray()
            metaData.put(info.userID)
            metaData.put(info.aaID)
            metaData.put(info.appID)
            metaData.put(info.keyID)
            metaData.put(info.confirmData)
            metaData.put(info.loginIdType)

            NAFidoLog.log(">>> MetaData json : $metaData")

            return metaData.toString()
        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return ""
    }

    /**
     * Fills info in place from the array written by createLoginInfoJson. A missing index or a
     * value of the wrong type throws, which is logged and returns false; any fields assigned
     * before that point keep their new values.
     */
    private fun loadLoginInfo(jsonData: String, info: FidoLoginInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod loadLoginInfo()")
        // The data holds the password, so only its length is logged
        NAFidoLog.log(">>> jsonData : ${jsonData.length} chars")

        try {
            val metaData = JSONArray(jsonData)

            info.gwDomain = metaData.getString(0)
            info.sslSupport = metaData.getBoolean(1)
            info.sslPort = metaData.getString(2)
            info.language = metaData.getString(3)
            info.gwMobilePushDomain = metaData.getString(4)
            info.gwMobileDomain = metaData.getString(5)
            info.userId = metaData.getString(6)
            info.password = metaData.getString(7)
            info.empId = metaData.getString(8)
            info.cmpId = metaData.getString(9)
            info.deptId = metaData.getString(10)
            info.cmpName = metaData.getString(11)
            info.skinColorIndex = metaData.getInt(12)
            info.autoLogin = metaData.getBoolean(13)
            info.startScreenIndex = metaData.getInt(14)
            info.shortcutScreenIndex = metaData.getInt(15)
            info.gwLoginMethod = metaData.getString(16)

            return true
        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return false
    }

    /**
     * Uses the same positional parse as loadLoginInfo for the six user fields. A short or
     * malformed array returns false after a partial assignment.
     */
    private fun loadUserInfo(jsonData: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod loadUserInfo()")
        NAFidoLog.log(">>> jsonData : $jsonData")

        try {
            val metaData = JSONArray(jsonData)

            info.userID = metaData.getString(0)
            info.aaID = metaData.getString(1)
            info.appID = metaData.getString(2)
            info.keyID = metaData.getString(3)
            info.confirmData = metaData.getString(4)
            info.loginIdType = metaData.getString(5)

            return true
        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return false
    }

    /**
     * Plain concatenation with no separator: gwDomain "gw", empId "E01" and aaID "A1" give
     * "gwE01A1". The same user must produce the same string on save, load and delete.
     */
    override fun getUserAAIDKey(info: AuthenticatorInfo): String {
        return info.loginInfo.gwDomain + info.empId + info.aaID
    }

    override fun loadSEEDData(context: Context, domain: String, aaidKey: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod loadSEEDData()")
        try {
            // An explicit aaidKey takes precedence; only an empty one falls back to the key
            // derived from info.
            val userAAID: String = aaidKey.ifEmpty { getUserAAIDKey(info) }

            NAFidoLog.log(">>> userAAID = $userAAID")

            val userProp = NAAppPassLibProperty.getStringPreference(context, domain, userAAID + KEY_SEED)
            if (userProp != null && userProp.isNotEmpty()) {
                // The stored value is "keyhex;ivhex", with 32 hex characters each for the 16-byte
                // key and IV. Fewer than two parts makes the load fail.
                val splits = userProp.split(KEY_DELIMITER)

                if (splits.size < 2) {
                    NAFidoLog.log(">>> splits error")
                    return false
                }

                val decUserKey = splits[0]
                val decIV = splits[1]

                if (decUserKey.isEmpty() || decIV.isEmpty()) {
                    NAFidoLog.log(">>> decUserKey or decIV == null")
                    return false
                }

                val userKey = decUserKey.hexToByteArray()
                val iv = decIV.hexToByteArray()

                // The user ciphertext lives under the bare userAAID; a missing entry falls through
                // to the final false.
                val encHexData = NAAppPassLibProperty.getStringPreference(context, domain, userAAID)
                if (encHexData != null) {
                    if (encHexData.isEmpty()) {
                        NAFidoLog.log(">>> encHexData isEmpty")
                        return false
                    }

                    val loadHexData = NAAppPassLibProperty.getStringPreference(context, domain, userAAID + KEY_LoginInfo)

                    val encData = encHexData.hexToByteArray()
                    if (loadHexData != null) {
                        val encLoginData = loadHexData.hexToByteArray()
                        if (encLoginData != null) {
                            // Both ciphertexts were produced with the same key and IV in
                            // saveSEEDData, so one pair decrypts both.
                            val seedPlainData = KISA_SEED_CBC.SEED_CBC_Decrypt(userKey, iv, encData, 0, encData.size)
                            val seedLoginPlainData = KISA_SEED_CBC.SEED_CBC_Decrypt(userKey, iv, encLoginData, 0, encLoginData.size)

                            NAFidoLog.log(">>> seedPlain : ${seedPlainData.toString(Charsets.UTF_8)}")
                            // The login data holds the password, so only its size is logged
                            NAFidoLog.log(">>> seedLoginPlain : ${seedLoginPlainData.size} bytes")

                            val loadUserInfo = loadUserInfo(seedPlainData.toString(Charsets.UTF_8), info)
                            val loadLoginInfo = loadLoginInfo(seedLoginPlainData.toString(Charsets.UTF_8), info.loginInfo)

                            NAFidoLog.log(">>> isLoadUserInfo = $loadUserInfo, isLoadLoginInfo = $loadLoginInfo")

                            // Only the user info result decides success; a login info parse
                            // failure is logged but does not fail the load.
                            return loadUserInfo
                        }
                    }
                }
            } else {
                NAFidoLog.log(">>> userProp == null")
            }

        } catch (e: Exception) {
            ErrorLogUtil.logError(">>>loadSEEDData ", e, NAFidoLog)
        }

        return false
    }

    override fun saveSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod saveSEEDData()")
        try {
            val userAAID: String = getUserAAIDKey(info)

            // Every save draws a fresh key and IV, so earlier ciphertexts can only be read with
            // the key entry written alongside them, and that entry is overwritten below.
            val tempUserKey = SecureRandom.getSeed(16)
            val tempIV = SecureRandom.getSeed(16)

            val textStr = createUserInfoJson(info)
            val textLoginStr = createLoginInfoJson(info.loginInfo)

            NAFidoLog.log(">>> seedPlain : $textStr")

            // Kotlin's toByteArray encodes as UTF-8 by default, which matches the UTF-8 decoding
            // in loadSEEDData. The length passed is that of the same encoding.
            val encData: ByteArray = KISA_SEED_CBC.SEED_CBC_Encrypt(
                tempUserKey,
                tempIV,
                textStr.toByteArray(),
                0,
                textStr.toByteArray().size
            )
            val encLoginData: ByteArray = KISA_SEED_CBC.SEED_CBC_Encrypt(
                tempUserKey,
                tempIV,
                textLoginStr.toByteArray(),
                0,
                textLoginStr.toByteArray().size
            )
            val userData = encData.toHexString()
            val userLoginData = encLoginData.toHexString()
            val seedData = tempUserKey.toHexString()
            val seedIv = tempIV.toHexString()

            // Checks for an empty ciphertext or empty key material before anything is written, so
            // a failed encryption leaves the stored entries unchanged.
            if (encData.isEmpty() || seedData.isEmpty() || seedIv.isEmpty()) {
                NAFidoLog.log(">>> saveSEED 실패")
                return false
            }

            // Read-modify-write of the domain's user set, stored under a key equal to the domain
            // name, so the saved userAAID keys for a domain can be listed; deleteSEEDData reverses
            // this step.
            val strings = NAAppPassLibProperty.getPropertyStringSet(context, domain, domain)
            strings.add(userAAID)

            NAAppPassLibProperty.setPropertyStringSet(context, domain, domain, strings)

            // The three entries share the userAAID prefix; loadSEEDData needs all three, and
            // deleteSEEDData removes all three.
            NAAppPassLibProperty.setStringPreference(context, domain, userAAID, userData)
            NAAppPassLibProperty.setStringPreference(context, domain, userAAID + KEY_LoginInfo, userLoginData)
            NAAppPassLibProperty.setStringPreference(context, domain, userAAID + KEY_SEED, "$seedData$KEY_DELIMITER$seedIv")
            return true

        } catch (e: Exception) {
            ErrorLogUtil.logError("", e, NAFidoLog)
        }

        return false
    }

    override fun deleteSEEDData(context: Context, domain: String, info: AuthenticatorInfo): Boolean {
        NAFidoLog.logT("DomainSaveMethod deleteSEEDData() --------------")

        // There is no override key here, unlike loadSEEDData, so the entries must have been saved
        // under the key derived from the current info.
        val userAAID: String = getUserAAIDKey(info)
        var isDeleteSeed = false

        // The user is removed from the domain set before the entries are deleted. There is no
        // try/catch, so a preference failure propagates to the caller.
        val strings = NAAppPassLibProperty.getPropertyStringSet(context, domain, domain)
        strings.remove(userAAID)
        NAAppPassLibProperty.setPropertyStringSet(context, domain, domain, strings)

        val isDeleteUserData = NAAppPassLibProperty.deleteStringPreference(context, domain, userAAID)

        isDeleteSeed = NAAppPassLibProperty.deleteStringPreference(context, domain, userAAID + KEY_SEED)

        val isDeleteLoginData = NAAppPassLibProperty.deleteStringPreference(context, domain, userAAID + KEY_LoginInfo)

        NAFidoLog.log(
            ">>> deleteUserInfo = $isDeleteUserData, " +
            "deleteLoginInfo = $isDeleteLoginData, " +
            "deleteseedInfo = $isDeleteSeed"
        )

        // Success depends only on removing the user ciphertext entry; the key and login entry
        // results are only logged.
        return isDeleteUserData
    }
}
