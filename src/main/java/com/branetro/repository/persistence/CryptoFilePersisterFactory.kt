/*
 * Builds CryptoFilePersister instances that share one Gson and both crypto stores and differ only
 * in file name.
 */
package com.branetro.repository.persistence

import com.branetro.helper.Cryptography
import com.google.gson.Gson

class CryptoFilePersisterFactory(private val gson: Gson, private val crypto: CryptoStorage, private val legacyCrypto: Cryptography) {
    fun <T> create(fileName: String) = CryptoFilePersister<T>(fileName, gson, crypto, legacyCrypto)
}
