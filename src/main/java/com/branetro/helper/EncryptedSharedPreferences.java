/*
 * Stores preferences through a delegate SharedPreferences, passing every key and value through
 * Cryptography.encrypt on write and every value through Cryptography.decrypt on read, and acts as
 * its own editor. Each typed value is kept as a string: putInt, putLong, putFloat and putBoolean
 * turn the value into text and go through putString, and the typed getters read that string back
 * and parse it. All writes go into the one editor taken from the delegate at construction, so they
 * only reach storage once commit or apply is called. String sets and change listeners throw
 * NotImplementedException.
 */
package com.branetro.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

public class EncryptedSharedPreferences implements SharedPreferences, SharedPreferences.Editor {
    private final SharedPreferences delegate;
    private final SharedPreferences.Editor delegateEditor;
    private final Gson gson;

    public EncryptedSharedPreferences(final SharedPreferences delegate, final Gson gson) {
        this.delegate = delegate;
        // One editor is created up front and reused by every put, remove, clear, commit and apply,
        // so pending edits build up across calls; with a null delegate it stays null.
        this.delegateEditor = delegate != null ? delegate.edit() : null;
        this.gson = gson;
    }

    @Override
    public boolean contains(String key) {
        // The lookup uses the encrypted form of the key, as putString stores it, so an entry is
        // found only if encrypt gives the same output for the same key each time.
        return delegate.contains(Cryptography.encrypt(key));
    }

    @Override
    public String getString(String key, String s) {
        String encryptedValue = delegate.getString(Cryptography.encrypt(key), null);
        // A missing entry (null) or an empty stored string returns the caller's default without
        // calling decrypt.
        if (TextUtils.isEmpty(encryptedValue)) return s;
        return Cryptography.decrypt(encryptedValue);
    }

    @Override
    public boolean getBoolean(String key, final boolean defValue) {
        final String encryptedValue = delegate.getString(Cryptography.encrypt(key), null);
        if (TextUtils.isEmpty(encryptedValue)) return defValue;
        // Boolean.parseBoolean gives true only for "true" in any case; any other decrypted text,
        // such as "42" from putInt under the same key, reads as false rather than as the default.
        return Boolean.parseBoolean(Cryptography.decrypt(encryptedValue));
    }

    @Override
    public int getInt(final String key, final int defValue) {
        final String encryptedValue = delegate.getString(Cryptography.encrypt(key), null);
        if (TextUtils.isEmpty(encryptedValue)) return defValue;
        try {
            // Decrypted text that is not a valid int, e.g. "3.5" from putFloat or a number beyond
            // int range, falls back to defValue through the catch.
            return Integer.parseInt(Cryptography.decrypt(encryptedValue));
        } catch(final NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(final String key, final long defValue) {
        final String encryptedValue = delegate.getString(Cryptography.encrypt(key), null);
        if (TextUtils.isEmpty(encryptedValue)) return defValue;
        try {
            // Same fallback as getInt, but the number may use the full long range, e.g.
            // "9999999999".
            return Long.parseLong(Cryptography.decrypt(encryptedValue));
        } catch(final NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        final String encryptedValue = delegate.getString(Cryptography.encrypt(key), null);
        if (TextUtils.isEmpty(encryptedValue)) return defValue;
        try {
            // Float.parseFloat accepts forms such as "1.5" or "NaN"; text it rejects returns
            // defValue.
            return Float.parseFloat(Cryptography.decrypt(encryptedValue));
        } catch(final NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public Map<String, ?> getAll() {
        // Returns the delegate's raw map, so keys and values come back in their stored encrypted
        // form, not decrypted.
        return delegate.getAll();
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        // The change waits in the shared editor until commit or apply; returning this lets calls
        // chain on the same object.
        delegateEditor.putString(Cryptography.encrypt(key), Cryptography.encrypt(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(final String key, final Set<String> values) {
        throw new NotImplementedException("putStringSet not implemented");
    }

    @Override
    public SharedPreferences.Editor putInt(final String key, final int value) {
        // Stored as decimal text, e.g. 42 becomes "42", which getInt parses back.
        return this.putString(key, Integer.toString(value));
    }

    @Override
    public SharedPreferences.Editor putLong(final String key, final long value) {
        return this.putString(key, Long.toString(value));
    }

    @Override
    public SharedPreferences.Editor putFloat(final String key, final float value) {
        return this.putString(key, Float.toString(value));
    }

    @Override
    public SharedPreferences.Editor putBoolean(final String key, final boolean value) {
        // Stored as "true" or "false", the text getBoolean parses.
        return this.putString(key, Boolean.toString(value));
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        // The key is encrypted the same way as in putString so the stored entry is matched.
        delegateEditor.remove(Cryptography.encrypt(key));
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        // Clears every entry in the delegate, including entries not written through this wrapper.
        delegateEditor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        // Writes synchronously and returns the delegate's success flag; apply below writes in the
        // background and reports nothing.
        return delegateEditor.commit();
    }

    @Override
    public void apply() {
        delegateEditor.apply();
    }

    @Override
    public Editor edit() {
        // Returns the wrapper itself, so every edit() call shares the one editor from the
        // constructor instead of starting a fresh one.
        return this;
    }
}
