/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks (without it
 * SpeechKeyStore's MasterKey / EncryptedSharedPreferences can't open and the app says
 * 这台手机没法安全保存密钥). Keys live in memory, in plain software: a KeyStore of secret keys
 * by alias, and an AES KeyGenerator that takes a KeyGenParameterSpec (alias, key size) and stores
 * the key it makes under that alias.
 *
 * Call [install] before the app opens its key store (a test's @Before, or before the launcher
 * starts MainActivity). Security providers are per JVM but Robolectric loads classes per sandbox,
 * so [install] keeps a provider of its own class loader and replaces any other.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn private constructor() : Provider(NAME, "1.0", "in-memory stand-in for AndroidKeyStore") {
    private class Entry(val key: SecretKey, val created: Date = Date())

    private val stored = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
        })
    }

    /**
     * Secret keys by alias; no certificates or key pairs (the app makes none). Seen called:
     * MasterKey's build (load, containsAlias), Tink's AndroidKeystoreKmsClient (load, containsAlias)
     * and AndroidKeystoreAesGcm (getKey); the rest is here for the KeyStore API's sake.
     */
    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads from no stream" }
        }
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore can't be written to a stream")
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = stored[alias]?.created
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "this stand-in keeps secret keys only" }
            stored[alias] = Entry(key)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("AndroidKeyStore takes no encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("this stand-in keeps no certificates")
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** AES keys made for a KeyGenParameterSpec and kept under its alias (MasterKey makes its key here). */
    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            val bits = if (params.keySize == -1) 128 else params.keySize
            if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $bits")
            spec = params
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            val bits = if (spec.keySize == -1) 128 else spec.keySize
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            stored[spec.keystoreAlias] = Entry(key)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the stand-in unless one of this class loader's is there already (then it keeps
         * that one and its keys). It goes last: the app asks for it by name, and Robolectric's
         * Conscrypt stays first, so OkHttp picks the same TLS platform with or without it.
         */
        @JvmStatic
        @Synchronized
        fun install(): Provider {
            (Security.getProvider(NAME) as? AndroidKeyStoreStandIn)?.let { return it }
            Security.removeProvider(NAME)
            return AndroidKeyStoreStandIn().also(Security::addProvider)
        }
    }
}
