/*
 * Moves preferences from an older encrypted store named "app" into newPreferences.
 * performMigration reads every entry of the old store and decrypts each key and value with
 * Cryptography. It writes them all through one editor and then clears the old store, so a later
 * call finds it empty and skips.
 */
package com.branetro.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.branetro.app.dagger.module.ThirdPartyModule
import com.branetro.helper.Cryptography
import com.branetro.helper.EncryptedSharedPreferences
import com.branetro.helper.Time

@Suppress("UnusedPrivateMember")
internal class MigrationAssistant(context: Context, private val newPreferences: SharedPreferences) {
    private val oldPreferences = EncryptedSharedPreferences(
        context.getSharedPreferences("app", Context.MODE_PRIVATE),
        ThirdPartyModule().provideGson(Time()),
    )

    fun performMigration() {
        with(oldPreferences) {
            if (all.isEmpty()) {
                Log.d(TAG, "Skipping migration")
                return
            }
            Log.d(TAG, "Performing migration of shared preferences")
            val editor = newPreferences.edit()
            // Values that are not strings are passed to decrypt as null.
            val keysAndValues: List<Pair<String?, String?>> = all.entries.map { (key, value) ->
                Cryptography.decrypt(key) to Cryptography.decrypt(value as? String)
            }
            keysAndValues.forEach { (key, value) ->
                editor.putString(key, value)
            }
            // The new store is written before the old one is cleared.
            editor.apply()
            edit().clear().apply()
        }
    }

    companion object {
        private const val TAG = "SharedPreferencesMigrationAssistant"
    }
}
