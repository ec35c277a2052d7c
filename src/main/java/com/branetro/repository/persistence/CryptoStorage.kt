/*
 * Reads, writes and deletes text files in the app's private files directory, each encrypted with
 * EncryptedFile under one AES-256-GCM master key. Every operation reports failure as a Result
 * instead of throwing, and reads and writes log their progress.
 */
package com.branetro.repository.persistence

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import java.io.File

class CryptoStorage(private val context: Context) {
    /**
     * Resolved once per instance; getOrCreate reuses the key alias in the Android Keystore if it
     * already exists.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    private val directory = context.filesDir

    fun readFromFile(fileName: String): Result<String> {
        Log.d("CryptoFilePersister", "Reading file from disk: $fileName")
        val file = File(directory, fileName)
        return EncryptedFile.Builder(
            file,
            context,
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build().runCatching { openFileInput() }
            .mapCatching { it.bufferedReader().use { it.readText() } }
            .onSuccess { Log.d("CryptoFilePersister", "Success reading file: $fileName") }
            .onFailure { Log.e("CryptoFilePersister", "Error reading file $fileName: $it") }
    }

    fun writeToFile(fileName: String, fileContent: String): Result<Unit> {
        Log.d("CryptoFilePersister", "Writing file to disk: $fileName")
        val file = File(directory, fileName)
        val encryptedFile = EncryptedFile.Builder(
            file,
            context,
            masterKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()

        // EncryptedFile refuses to open an output for a file that already exists, so overwriting
        // fails on the first attempt and the retry deletes the old file first.
        var writer = runCatching { encryptedFile.openFileOutput() }

        // If the file can't be opened for writing, delete it and try again
        if (writer.isFailure) writer = runCatching {
            file.delete()
            encryptedFile.openFileOutput()
        }

        return writer.mapCatching {
            it.bufferedWriter().use { it.write(fileContent) }
        }
            .onSuccess { Log.d("CryptoFilePersister", "Success writing file: $fileName") }
            .onFailure { Log.e("CryptoFilePersister", "Error writing file: $fileName: $it") }
    }

    /**
     * Returns a Result wrapping File.delete's boolean, which is false when the file was absent.
     */
    fun deleteFile(fileName: String) = runCatching {
        File(directory, fileName).delete()
    }
}
