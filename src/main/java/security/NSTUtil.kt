package security

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the stored user ID and password (AES/CBC). encrypt gives Base64 text as bytes, so the
 * caller can keep it as a String; decryptText takes that text back.
 */
object NSTUtil {
    private const val SEED = "com.cyvotec.gwoneui.NSTUtil"

    private val keySpec: SecretKeySpec by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest(SEED.toByteArray(Charsets.UTF_8))
        SecretKeySpec(digest.copyOfRange(0, 16), "AES")
    }

    private val ivSpec: IvParameterSpec by lazy {
        val digest = MessageDigest.getInstance("MD5").digest(SEED.toByteArray(Charsets.UTF_8))
        IvParameterSpec(digest)
    }

    @JvmStatic
    fun encrypt(text: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encode(encrypted, Base64.NO_WRAP)
    }

    /**
     * An empty or unreadable value gives "".
     */
    @JvmStatic
    fun decryptText(text: String): String {
        if (text.isEmpty()) return ""
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
