// Stand-in for the device's Android keystore (a device feature the JVM lacks): a JCA provider
// named "AndroidKeyStore" that keeps keys in memory. It makes RSA key pairs (KeyPairGenerator
// "RSA") and AES keys (KeyGenerator "AES") under the alias of the KeyGenParameterSpec or
// KeyPairGeneratorSpec, and serves them through KeyStore "AndroidKeyStore". Crypto is done by the
// JVM's providers; BouncyCastle is added for "AES/CBC/PKCS7Padding", as Android names it.
package stubs.fido

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keeps in-memory entries by alias, read by KeyStoreProvider's keystore and filled by its RSA and
 * AES generators; install registers the providers and empties the store, so keys last only until
 * the next install.
 */
object AndroidKeyStoreStandIn {
    internal class Entry(val privateKey: PrivateKey? = null, val certificate: Certificate? = null, val secretKey: SecretKey? = null)

    internal val entries = Collections.synchronizedMap(LinkedHashMap<String, Entry>())

    /** Registers the provider (once) and starts with an empty store. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
        if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
        entries.clear()
    }

    fun aliases(): Set<String> = entries.keys.toSet()

    internal fun aliasOf(spec: AlgorithmParameterSpec?): String = when (spec) {
        is KeyGenParameterSpec -> spec.keystoreAlias
        is KeyPairGeneratorSpec -> spec.keystoreAlias
        else -> throw IllegalArgumentException("no keystore alias in $spec")
    }
}

class KeyStoreProvider : Provider("AndroidKeyStore", 1.0, "in-memory Android keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
        put("KeyPairGenerator.RSA", AndroidRsaKeyPairGenerator::class.java.name)
        put("KeyGenerator.AES", AndroidAesKeyGenerator::class.java.name)
    }
}

/** The certificate of a stored key pair: only its public key is read. */
class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    /**
     * Gives the public key's encoding, not a certificate's DER, unlike the device keystore, which
     * issues a self-signed X.509 certificate.
     */
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
    override fun toString(): String = "PublicKeyCertificate($key)"
    override fun getPublicKey(): PublicKey = key
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        entries[alias]?.let { it.privateKey ?: it.secretKey }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries[alias]?.certificate?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    /**
     * Returns the time of the call, not the entry's creation time as the device keystore does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = when (key) {
            is PrivateKey -> AndroidKeyStoreStandIn.Entry(privateKey = key, certificate = chain?.firstOrNull())
            is SecretKey -> AndroidKeyStoreStandIn.Entry(secretKey = key)
            else -> throw IllegalArgumentException("unsupported key $key")
        }
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        entries[alias] = AndroidKeyStoreStandIn.Entry(certificate = cert)
    }
    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries[alias]?.let { it.privateKey != null || it.secretKey != null } ?: false
    override fun engineIsCertificateEntry(alias: String): Boolean = entries[alias]?.let { it.privateKey == null && it.secretKey == null } ?: false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AndroidRsaKeyPairGenerator : KeyPairGeneratorSpi() {
    private var alias = ""
    private var keySize = 2048

    override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("an alias spec is required")

    /**
     * Only the alias and key size are read; purposes and the user-authentication requirement are
     * ignored, so keys work without a fingerprint, unlike on a device.
     */
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        alias = AndroidKeyStoreStandIn.aliasOf(params)
        keySize = when (params) {
            is KeyGenParameterSpec -> (params.algorithmParameterSpec as? RSAKeyGenParameterSpec)?.keysize ?: params.keySize
            is KeyPairGeneratorSpec -> params.keySize
            else -> keySize
        }.let { if (it > 0) it else 2048 }
    }

    override fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
        generator.initialize(keySize)
        val pair = generator.generateKeyPair()
        // The private key is an ordinary JVM key with readable encoding, unlike a device keystore
        // key.
        AndroidKeyStoreStandIn.entries[alias] = AndroidKeyStoreStandIn.Entry(pair.private, PublicKeyCertificate(pair.public))
        return pair
    }
}

class AndroidAesKeyGenerator : KeyGeneratorSpi() {
    private var alias = ""
    private var keySize = 256

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("an alias spec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("an alias spec is required")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        alias = AndroidKeyStoreStandIn.aliasOf(params)
        (params as? KeyGenParameterSpec)?.keySize?.let { if (it > 0) keySize = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val generator = KeyGenerator.getInstance("AES", "SunJCE")
        generator.init(keySize)
        val key = generator.generateKey()
        AndroidKeyStoreStandIn.entries[alias] = AndroidKeyStoreStandIn.Entry(secretKey = key)
        return key
    }
}
