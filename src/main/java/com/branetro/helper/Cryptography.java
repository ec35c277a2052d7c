/*
 * Provides two separate encryption paths plus helpers for naming files. An instance wraps a crypto
 * library keyed from shared preferences to decrypt files in the app's files directory.
 * getFileName, getEntityId and getFile derive the name, path and entity that readFromFile must be
 * given to match how a file was written. The static encrypt and decrypt methods instead use AES
 * ciphers built lazily from a key derived from a built-in constant, shared across threads and
 * locked per cipher, with Base64 text on the outside. Failures are logged and returned as null
 * rather than thrown.
 */
package com.branetro.helper;

import android.content.Context;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.soloader.SoLoader;
import com.branetro.helper.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    private static final String TAG = "Cryptography";

    private static final Logger log = Logger.get();

    private final Context context;

    private final Crypto crypto;

    /**
     * Static and lazily initialised, so all instances and threads share one key and one cipher per
     * direction. The synchronized getters assign each field once it is created successfully.
     */
    private static Key key;
    private static Cipher encryptCipher;
    private static Cipher decryptCipher;

    public Cryptography(Context context) {
        this.context = context;

        SoLoader.init(context, false);
        SharedPrefsBackedKeyChain keyChain =
                new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
        crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
    }

    /**
     * Reads the whole file through the decrypting stream in 1 KiB chunks and decodes the bytes as
     * UTF-8. The entityId must be the one used when the file was encrypted. It returns null for a
     * missing file (logged at info level) and for any IO, initialisation or key-chain error.
     */
    public String readFromFile(File file, String entityId) {
        try (FileInputStream fileStream = new FileInputStream(file);
             InputStream inputStream = crypto.getCipherInputStream(
                    fileStream,
                    Entity.create(entityId))) {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toString("UTF-8");
        } catch (FileNotFoundException e) {
            log.i(TAG, "FileNotFoundException raised in readFromFile: " + e.getMessage());
        } catch (IOException e) {
            log.e(e, TAG, "IOException raised in readFromFile");
        } catch (CryptoInitializationException e) {
            log.e(e, TAG, "CryptoInitializationException raised in readFromFile");
        } catch (KeyChainException e) {
            log.e(e, TAG, "KeyChainException raised in readFromFile");
        }
        return null;
    }

    public String getFileName(String identifier) {
        // Takes the first 16 hex characters of the MD5 of a fixed prefix plus the identifier. The
        // filename is the 32-character MD5 hex of identifier plus that key, followed by the key
        // itself. The result is a 48-character lowercase hex name that is the same for the same
        // identifier every time.
        String key = md5("jKcB[[j6!u'7yL]@" + identifier)
                .substring(0, 16);
        String filename = md5(identifier + key) + key;
        log.v(TAG, "Filename for identifier '%s' is '%s'", identifier, filename);
        return filename;
    }

    public File getFile(String filename) {
        return new File(context.getFilesDir(), filename);
    }

    public String getEntityId(String identifier) {
        // Uses a different fixed prefix from getFileName, so the salt, and the 32-character entity
        // ID, differ from the parts of the filename.
        String salt = md5("3TY6se{We].A9W)A" + identifier).substring(0, 16);

        String entityId = md5(identifier + salt);
        log.d(TAG, "Entity ID for identifier '%s' is '%s'", identifier, entityId);
        return entityId;
    }

    public String md5(String value) {
        try {
            // Java guarantees UTF-8 support, so the catch only converts a checked exception that
            // cannot occur into an unchecked one.
            return hex(md5(value.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is unsupported", e);
        }
    }

    public static byte[] md5(byte[] value) {
        MessageDigest digest;
        try {
            // A new MessageDigest is obtained on every call because digest instances are not
            // thread-safe. The method returns 16 bytes.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 algorithm is unavailable", e);
        }
        return digest.digest(value);
    }

    public String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length*2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, with negative bytes printed as their
            // unsigned value (for example -1 becomes "ff"). Locale.ROOT keeps the digits ASCII
            // whatever the device locale.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    public static String encrypt(String value) {
        if (value == null) return null;
        try {
            // If cipher creation failed this returns null, the synchronized statement then throws,
            // and the catch turns that into a logged null result. Plaintext is encoded with the
            // platform default charset.
            Cipher cipher = getEncryptCipher();
            synchronized (cipher) {
                return Base64.encodeToString(cipher.doFinal(value.getBytes()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            log.e(TAG, "Encrypt failed", e);
        }
        return null;
    }

    public static String decrypt(String value) {
        if (value == null) return null;
        try {
            // getDecryptCipher is called twice, but both calls return the same cached object, so
            // the lock covers the cipher that is used. The input must be unwrapped Base64 such as
            // encrypt produces. Anything else, or a failure in doFinal, yields null.
            synchronized (getDecryptCipher()) {
                byte[] decodedBytes = getDecryptCipher().doFinal(Base64.decode(value, Base64.NO_WRAP));
                return new String(decodedBytes);
            }
        } catch (Exception e) {
            log.e(TAG, "Decrypt failed", e);
            return null;
        }
    }

    private static synchronized Key getKey() {
        if (key == null) {
            // Built from the 16-byte digest returned by getKeyDigest, which gives a 128-bit key
            // for the AES ciphers.
            key = new SecretKeySpec(getKeyDigest(), "HmacSHA256");
        }
        return key;
    }

    private static synchronized Cipher getEncryptCipher() {
        if (encryptCipher == null) {
            encryptCipher = createCipher(Cipher.ENCRYPT_MODE);
        }
        return encryptCipher;
    }

    private static synchronized Cipher getDecryptCipher() {
        if (decryptCipher == null) {
            decryptCipher = createCipher(Cipher.DECRYPT_MODE);
        }
        return decryptCipher;
    }

    private static Cipher createCipher(int mode) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES");
            // On any of these exceptions the method logs the error and returns null, which the
            // getters store as null, so the next call attempts creation again.
            cipher.init(mode, getKey());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            log.e(TAG, "Create cipher failed.", e);
        }
        return cipher;
    }

    private static byte[] getKeyDigest() {
        // Decodes the Base64 constant and hashes it, so the key material is always 16 bytes
        // whatever length the constant decodes to.
        return md5(Base64.decode("IU1ZaypiTiVYc3AtPXMxNWNMYGUmVUF8YUAtUSMuKVI=", Base64.NO_WRAP));
    }
}
