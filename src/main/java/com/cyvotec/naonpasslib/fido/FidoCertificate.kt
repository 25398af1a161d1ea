/*
 * Keeps RSA key pairs in the Android Keystore, one per alias, and uses them to encrypt, decrypt,
 * sign and verify strings. create must run first for an alias: it generates a 2048-bit pair only
 * when none exists, taking the KeyGenParameterSpec path on API 23 and up and the
 * KeyPairGeneratorSpec path below it. Every keystore method reloads the shared KeyStore with
 * load(null) before looking up the alias. Most failures are logged and returned as an empty string
 * or false, but getPrivateKey, getPublicKey and getKeyHexString have no catch, so their exceptions
 * reach the caller.
 */
package com.cyvotec.naonpasslib.fido

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.cyvotec.naonpasslib.fido.common.NAFidoLog
import com.cyvotec.naonpasslib.fido.common.toHexString

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Calendar

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

object FidoCertificate {

    private const val APPNAME = "ExampleAuthLib"
    private const val ANDROIDKEYSTORE = "AndroidKeyStore"
    private const val CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding"
    private const val HASH_ALGORITHM = "SHA-1"
    private const val SIGNATURE_ALGORITHM = "SHA256withRSA"

    /**
     * Created once on first access and shared by all methods; a KeyStore must be loaded before it
     * is queried, which is why each method calls load(null).
     */
    private val ks: KeyStore by lazy {
        KeyStore.getInstance(ANDROIDKEYSTORE)
    }

    /**
     * Builds a self-signed certificate with subject CN=APPNAME and serial 1; the generated pair is
     * stored by the keystore under alias, so the returned KeyPair is not needed.
     */
    private fun initAndroidK(context: Context, alias: String) {
        NAFidoLog.log("FidoCertificate initAndroidK()")

        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // Validity runs from now for 25 years, e.g. a key created in year Y expires in year Y+25.
        end.add(Calendar.YEAR, 25)

        val keyGen = KeyPairGenerator.getInstance("RSA", ANDROIDKEYSTORE)
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setKeySize(2048)
            .setAlias(alias)
            .setSubject(X500Principal("CN=$APPNAME"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time).setEndDate(end.time).build()

        keyGen.initialize(spec)
        keyGen.generateKeyPair()
    }

    /**
     * Repeats the SDK check made in create, so a call below API 23 generates nothing. PKCS#1
     * padding for encryption and signatures and the SHA-256 digest match CIPHER_ALGORITHM and
     * SIGNATURE_ALGORITHM; a key without them would be rejected by the keystore at use time.
     */
    private fun initAndroidM(alias: String) {
        NAFidoLog.log("FidoCertificate initAndroidM()")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyGen = KeyPairGenerator.getInstance("RSA", ANDROIDKEYSTORE)
            keyGen.initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT or
                        KeyProperties.PURPOSE_ENCRYPT or
                        KeyProperties.PURPOSE_SIGN or
                        KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSubject(X500Principal("CN=$APPNAME"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build()
            )
            keyGen.generateKeyPair()
        }

    }

    /**
     * Keeps an existing key instead of regenerating it, so repeated calls with one alias are
     * harmless. Returns true whether the key was created or reused, false on any exception.
     */
    fun create(context: Context, aaID: String): Boolean {
        NAFidoLog.logT("FidoCertificate create()")
        NAFidoLog.log(">>> aaID = $aaID")

        try {
            ks.load(null)
            if (!ks.containsAlias(aaID)) {
                NAFidoLog.log(">>> 새로운 key 생성")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    initAndroidM(aaID)
                } else {
                    initAndroidK(context, aaID)
                }
            } else {
                NAFidoLog.log(">>> 기존 저장 key 사용")
            }
        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return false
        }

        return true
    }

    /**
     * Reverses encrypt: Base64 without wrapping is decoded, then RSA-decrypted with the alias's
     * private key. A missing alias makes getKey return null, the cast throws, and the result is
     * "".
     */
    fun decrypt(aaID: String, encryptedText: String): String {
        try {
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            ks.load(null)
            val privateKey = ks.getKey(aaID, null) as PrivateKey
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            val encryptedBytes: ByteArray = Base64.decode(encryptedText.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
            val decryptedBytes: ByteArray = cipher.doFinal(encryptedBytes)
            return String(decryptedBytes)
        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return ""
        }
    }

    /**
     * Returns false only when loading or deleting throws.
     */
    fun delete(aaID: String): Boolean {
        NAFidoLog.logT("FidoCertificate delete()")
        NAFidoLog.log(">>> aaID = $aaID")

        try {
            ks.load(null)
            ks.deleteEntry(aaID)
            return true
        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return false
        }
    }

    /**
     * With a 2048-bit key and PKCS#1 padding at most 245 bytes fit (256 minus 11), so longer UTF-8
     * input throws in doFinal and yields "".
     */
    fun encrypt(aaID: String, plain: String): String {
        NAFidoLog.logT("FidoCertificate encrypt()")

        try {
            val vals = plain.toByteArray(charset("UTF-8"))
            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            ks.load(null)
            // An unknown alias gives a null certificate, and reading publicKey then throws, which
            // is caught and returns "".
            val publicKey: PublicKey? = ks.getCertificate(aaID).publicKey
            if (publicKey != null) {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                val cipherText: ByteArray = cipher.doFinal(vals)
                return String(Base64.encode(cipherText, Base64.NO_WRAP))
            } else {
                return ""
            }
        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return ""
        }
    }

    /**
     * Result is "modulus;exponent" in decimal, e.g. a key made with F4 ends in ";65537". A non-RSA
     * key makes getKeySpec throw.
     */
    fun getKeyHexString(key: PublicKey?): String {
        NAFidoLog.log("FidoCertificate getKeyHexString()")
        if (key == null) return ""

        val fact = KeyFactory.getInstance("RSA")
        val pub = fact.getKeySpec(key, RSAPublicKeySpec::class.java)
        return pub.modulus.toString() + ";" + pub.publicExponent

    }

    /**
     * A missing alias gives null from getKey, which the safe cast keeps as null.
     */
    fun getPrivateKey(aaID: String): PrivateKey? {
        ks.load(null)
        ks.getKey(aaID, null).let {
            return it as? PrivateKey
        }
    }

    fun getPublicKey(aaID: String): PublicKey? {
        ks.load(null)
        if (ks.containsAlias(aaID)) {
            return ks.getCertificate(aaID).publicKey
        } else {
            return null
        }
    }

    /**
     * SHA-1 over the UTF-8 bytes of plain, returned as hex; "" only if the digest cannot be
     * created.
     */
    fun hash(plain: String): String {
        try {
            val md = MessageDigest.getInstance(HASH_ALGORITHM)
            val ciphertext: ByteArray = md.digest(plain.toByteArray())
            NAFidoLog.log("hash : " + ciphertext.toHexString())
            return ciphertext.toHexString()
        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return ""
        }
    }

    /**
     * Signs the UTF-8 bytes with SHA-256 and RSA PKCS#1 and returns hex, while verify takes raw
     * bytes, so its hex output must be converted back before verifying.
     */
    fun sign(key: PrivateKey?, plainText: String): String {
        NAFidoLog.logT("FidoCertificate sign()")
        if (key == null) {
            NAFidoLog.log("privateKey == null")
            return ""
        }

        try {
            val input = plainText.toByteArray()
            ks.load(null)

            val s = Signature.getInstance(SIGNATURE_ALGORITHM)
            s.initSign(key)
            s.update(input)

            val signature = s.sign()
            return signature.toHexString()

        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return ""
        }
    }

    /**
     * Returns false both for a signature that does not match and for any exception, so the two
     * cases cannot be told apart.
     */
    fun verify(publickey: PublicKey, plainText: String, signature: ByteArray): Boolean {
        NAFidoLog.logT("FidoCertificate verify()")

        try {
            val input = plainText.toByteArray()
            ks.load(null)

            val s = Signature.getInstance(SIGNATURE_ALGORITHM)
            s.initVerify(publickey)
            s.update(input)
            return s.verify(signature)

        } catch (e: Exception) {
            ErrorLogUtil.logError("Exception\n", e, NAFidoLog)
            return false
        }
    }
}
