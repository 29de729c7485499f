// Stand-in for a device host part that Robolectric lacks: the "AndroidKeyStore" JCA provider.
// Tests install it as the host's part with AndroidKeyStoreStub.install() before the app's crypto code runs.
// Keys are real JDK AES keys held in memory by alias; they never leave this JVM.
package com.bralarix.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    /** Adds the provider once. A provider left by another Robolectric sandbox (other class loader) is replaced. */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is AndroidKeyStoreProvider) return
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStub.NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    /** The keys by alias, shared by every KeyStore and KeyGenerator made from this provider. */
    val secretKeys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    init {
        putService(object : Service(this, "KeyStore", AndroidKeyStoreStub.NAME, StubKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubKeyStoreSpi(secretKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", StubAesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubAesKeyGeneratorSpi(secretKeys)
        })
    }
}

class StubAesKeyGeneratorSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        require(params is KeyGenParameterSpec) { "AndroidKeyStore needs a KeyGenParameterSpec, got $params" }
        spec = params
        this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    /**
     * The spec's purposes, block modes, padding and user-authentication settings are ignored here,
     * and the key's bytes can be read. The Android keystore, by contrast, keeps key material
     * inside the store and enforces those settings when the key is used.
     */
    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
        val size = if (spec.keySize > 0) spec.keySize else 256
        val generator = KeyGenerator.getInstance("AES")
        random?.let { generator.init(size, it) } ?: generator.init(size)
        val key = generator.generateKey()
        keys[spec.keystoreAlias] = key
        return key
    }
}

class StubKeyStoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be exported")

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        require(key is SecretKey) { "only secret keys are kept" }
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded key entries are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not supported")

    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Gives null for every alias in this stub, whereas the Android keystore reports when an entry
     * was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
}
