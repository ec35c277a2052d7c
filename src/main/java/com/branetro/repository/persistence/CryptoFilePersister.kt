/*
 * Stores one object as JSON in an encrypted file through CryptoStorage. When the current file
 * cannot be read, it falls back to the legacy Cryptography store and copies what it finds into the
 * current store.
 */
package com.branetro.repository.persistence

import com.branetro.helper.Cryptography
import com.google.gson.Gson

class CryptoFilePersister<T>(
    private val fileName: String,
    private val gson: Gson,
    private val crypto: CryptoStorage,
    private val legacyCrypto: Cryptography,
) : Persister<T> {
    override fun persist(obj: T) {
        gson.toJson(obj)?.let { crypto.writeToFile(fileName, it) }
    }

    override fun inflate(clazz: Class<T>): T? {
        // Get the current EncryptedFile storage, or fallback to the legacy store
        var file = crypto.readFromFile(fileName)
        if (file.isFailure) file = runCatching {
            val file = legacyCrypto.getFile(legacyCrypto.getFileName(fileName))
            // This return exits inflate itself, because runCatching is inline, so a missing legacy
            // entry yields null without migration.
            val obj = legacyCrypto.readFromFile(file, legacyCrypto.getEntityId(fileName)) ?: return null
            crypto.writeToFile(fileName, obj) // Migrate the legacy storage if it was required
            obj
        }

        return file.mapCatching {
            gson.fromJson(it, clazz)
        }.getOrNull()
    }

    override fun clear() {
        crypto.deleteFile(fileName)
    }
}
