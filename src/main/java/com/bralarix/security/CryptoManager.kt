/*
 * Streams data through AES-GCM under one 256-bit key held in the Android Keystore. Encryption
 * writes a header of IV length and IV before the ciphertext, and decryption reads that header back
 * to rebuild the cipher. Both directions share one pump that feeds fixed-size chunks through
 * Cipher.update into a reusable output buffer and ends with doFinal. The key is looked up or
 * generated once and cached on the instance. Per-thread buffers are kept across calls, so repeated
 * transfers on the same thread avoid reallocating megabyte arrays.
 */
package com.bralarix.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts streams using AES/GCM with an Android Keystore key.
 */
class CryptoManager {
    /**
     * Volatile so the unlocked fast-path read in getOrCreateKey sees a key published by another
     * thread's synchronized block.
     */
    @Volatile
    private var cachedKey: SecretKey? = null
    /**
     * Computed once on first use from the heap limit, so every thread uses the same size.
     */
    private val transferBufferSize by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        resolveTransferBufferSize()
    }
    /**
     * Each thread keeps its own arrays, so concurrent calls on different threads never share a
     * buffer.
     */
    private val transferBufferByThread = ThreadLocal<ByteArray>()
    private val cipherBufferByThread = ThreadLocal<ByteArray>()

    /**
     * The cipher is initialized without an IV, so the Keystore supplies a random one, as
     * randomized encryption on the key requires, and it is read back for the header.
     */
    fun encrypt(input: InputStream, output: OutputStream) {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        // Payload layout: one IV-length byte, the IV, then the ciphertext.
        val iv = cipher.iv
        // write(Int) keeps only the low eight bits of the length.
        output.write(iv.size)
        output.write(iv)
        processCipherStream(input, output, cipher)
    }

    fun decrypt(input: InputStream, output: OutputStream) {
        // read() returns -1 at end of stream, so an empty input fails the check below just as a
        // zero length does.
        val ivLength = input.read()
        require(ivLength > 0) { "Invalid encrypted payload header." }

        val iv = ByteArray(ivLength)
        // False means the stream ended inside the IV.
        require(readFully(input, iv)) { "Corrupt encrypted payload (IV)." }

        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(TAG_SIZE_BITS, iv))
        }
        processCipherStream(input, output, cipher)
    }

    private fun processCipherStream(input: InputStream, output: OutputStream, cipher: Cipher) {
        val inputBuffer = obtainTransferBuffer()
        // The output buffer is sized for one full input chunk, so update never runs out of room.
        val cipherBuffer = obtainCipherBuffer(cipher.getOutputSize(inputBuffer.size))
        while (true) {
            val bytesRead = input.read(inputBuffer)
            // A read of zero is treated the same as end of stream.
            if (bytesRead <= 0) break

            val produced = cipher.update(inputBuffer, 0, bytesRead, cipherBuffer, 0)
            // produced can be zero, for example when the cipher holds back decrypted data until
            // the tag is checked.
            if (produced > 0) output.write(cipherBuffer, 0, produced)
        }

        // On decryption this checks the GCM tag and throws if it does not match; anything update
        // already wrote stays in the output.
        val finalBytes = cipher.doFinal()
        if (finalBytes.isNotEmpty()) output.write(finalBytes)
        output.flush()
    }

    /**
     * The cached array is reused only if its size equals the resolved size, which is fixed after
     * first use.
     */
    private fun obtainTransferBuffer(): ByteArray {
        val requiredSize = transferBufferSize
        val cachedBuffer = transferBufferByThread.get()
        if (cachedBuffer != null && cachedBuffer.size == requiredSize) return cachedBuffer

        val newBuffer = ByteArray(requiredSize)
        transferBufferByThread.set(newBuffer)
        return newBuffer
    }

    /**
     * Any cached array at least this large is accepted, and the 1 MiB floor lets one array serve
     * most later calls.
     */
    private fun obtainCipherBuffer(requiredSize: Int): ByteArray {
        val minimumSize = requiredSize.coerceAtLeast(MIN_CIPHER_BUFFER_SIZE)
        val cachedBuffer = cipherBufferByThread.get()
        if (cachedBuffer != null && cachedBuffer.size >= minimumSize) return cachedBuffer

        val newBuffer = ByteArray(minimumSize)
        cipherBufferByThread.set(newBuffer)
        return newBuffer
    }

    /**
     * Example: a 512 MiB heap gives 8 MiB and a 128 MiB heap gives 2 MiB, while 32 MiB gives 512
     * KiB, which is raised to 1 MiB. If maxMemory fails, the 256 MiB default gives 4 MiB.
     */
    private fun resolveTransferBufferSize(): Int {
        val maxHeapBytes = runCatching { Runtime.getRuntime().maxMemory() }
            .getOrDefault(DEFAULT_HEAP_BYTES)
            .coerceAtLeast(1L)

        return (maxHeapBytes / BUFFER_HEAP_DIVISOR).toInt()
            .coerceIn(MIN_TRANSFER_BUFFER_SIZE, MAX_TRANSFER_BUFFER_SIZE)
    }

    /**
     * Loops because read may return fewer bytes than asked for, and returns false if the stream
     * ends first.
     */
    private fun readFully(input: InputStream, buffer: ByteArray): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            val bytesRead = input.read(buffer, offset, buffer.size - offset)
            if (bytesRead <= 0) return false
            offset += bytesRead
        }
        return true
    }

    /**
     * Checks without the lock, then again inside it, so only one thread looks up or generates the
     * key. An entry already stored under the alias is reused, so data encrypted by earlier
     * instances can still be decrypted.
     */
    private fun getOrCreateKey(): SecretKey {
        cachedKey?.let { return it }
        return synchronized(this) {
            cachedKey?.let { return it }

            // load(null) must be called before the Keystore can be queried.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val existingKey = keyStore.getKey(KEY_ALIAS, null)
            if (existingKey is SecretKey) {
                cachedKey = existingKey
                return existingKey
            }

            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()

            keyGenerator.init(spec)
            // The generated key is stored in the Keystore under the alias as well as cached here.
            keyGenerator.generateKey().also { cachedKey = it }
        }
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "bralarix_master_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_SIZE_BITS = 128

        private const val BUFFER_HEAP_DIVISOR = 64
        private const val DEFAULT_HEAP_BYTES = 256L * 1024L * 1024L

        private const val MIN_TRANSFER_BUFFER_SIZE = 1024 * 1024
        private const val MAX_TRANSFER_BUFFER_SIZE = 8 * 1024 * 1024

        private const val MIN_CIPHER_BUFFER_SIZE = 1024 * 1024
    }
}
