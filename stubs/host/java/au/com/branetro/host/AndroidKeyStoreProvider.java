// Host stand-in for the device's "AndroidKeyStore" (the key store a phone's OS provides), which
// Robolectric lacks. A java.security Provider named "AndroidKeyStore" with a KeyStore and an AES
// KeyGenerator (initialised with a KeyGenParameterSpec) that keep secret keys in memory for the
// life of the process. It is what security-crypto's MasterKeys/MasterKey, EncryptedSharedPreferences
// and EncryptedFile (through Tink) ask for; and the device's trusted CA store ("AndroidCAStore"). Tests and the start command call install() once.
package au.com.branetro.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of this process, by alias; shared by every KeyStore instance, as on a device. */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "In-memory stand-in for the Android key store");
        putService(new SpiService(this, "KeyStore", NAME, InMemoryKeyStore.class));
        putService(new SpiService(this, "KeyGenerator", "AES", AesKeyGenerator.class));
        putService(new SpiService(this, "KeyStore", "AndroidCAStore", CaStore.class));
    }

    /** The device's trusted CA certificates ("AndroidCAStore"): none until one is installed, as a user does in Settings. */
    private static final Map<String, Certificate> CA_CERTIFICATES = new ConcurrentHashMap<>();

    public static void installCaCertificate(Certificate certificate) {
        CA_CERTIFICATES.put("user:" + CA_CERTIFICATES.size(), certificate);
    }

    /** A new phone: no certificate installed yet. */
    static void clearCaCertificates() {
        CA_CERTIFICATES.clear();
    }

    /** Registers the provider once per process; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /**
     * Lists only certificates added through installCaCertificate. A phone's AndroidCAStore also
     * lists the system's preinstalled certificates under system: aliases.
     */
    public static final class CaStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return CA_CERTIFICATES.get(alias); }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }
        @Override public void engineDeleteEntry(String alias) throws KeyStoreException { throw new KeyStoreException("read-only"); }
        @Override public java.util.Enumeration<String> engineAliases() { return Collections.enumeration(CA_CERTIFICATES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CA_CERTIFICATES.containsKey(alias); }
        @Override public int engineSize() { return CA_CERTIFICATES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return CA_CERTIFICATES.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : CA_CERTIFICATES.entrySet()) if (e.getValue().equals(cert)) return e.getKey();
            return null;
        }
        /**
         * Does nothing here, whereas Android's AndroidKeyStore throws
         * UnsupportedOperationException when asked to store itself to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) {
            this.key = key;
        }
    }

    /** Creates the SPI directly, so loading does not depend on the caller's class loader. */
    private static final class SpiService extends Provider.Service {
        private final Class<?> spiClass;

        SpiService(Provider provider, String type, String algorithm, Class<?> spiClass) {
            super(provider, type, algorithm, spiClass.getName(), null, null);
            this.spiClass = spiClass;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return spiClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new NoSuchAlgorithmException("Cannot create " + spiClass.getName(), e);
            }
        }
    }

    public static final class InMemoryKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Only secret keys are kept");
            }
            KEYS.put(alias, new Entry((SecretKey) key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public java.util.Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Kept in memory only.
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the keys live in memory.
        }
    }

    /** AES keys made by the host's own provider and stored under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialised");
            }
            try {
                // SunJCE keys are plain software keys whose getEncoded returns the raw bytes. An
                // Android key store key never exposes its material, and its getEncoded gives null.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
                generator.init(size, random);
                SecretKey key = generator.generateKey();
                // Only the spec's alias and key size are read; its purposes, block modes, padding
                // and authentication settings are ignored. The stored key therefore serves any
                // use, while Android's key store refuses uses the spec did not allow.
                KEYS.put(spec.getKeystoreAlias(), new Entry(key));
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException("Cannot generate an AES key", e);
            }
        }
    }
}
