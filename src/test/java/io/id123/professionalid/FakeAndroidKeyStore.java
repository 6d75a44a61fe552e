/*
 * Stands in for the device's "AndroidKeyStore" with an in-memory JCA provider. install() registers
 * the provider once per JVM. AesGenerator makes random AES keys and puts each one in the shared
 * static KEYS map under the alias from its KeyGenParameterSpec. Store reads and writes that same
 * map, so a key generated through KeyGenerator can then be found through KeyStore under its alias.
 * install() must run before any code asks for the provider by name.
 */
package io.id123.professionalid;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: the device's "AndroidKeyStore" (which a desktop JVM lacks) as an in-memory JCA
 * provider, so the app's encrypted preferences (security-crypto over Tink) work under Robolectric.
 */
public final class FakeAndroidKeyStore {
    /**
     * Keyed by alias. Because the map is static, keys outlive each Store instance and stay for the
     * whole JVM unless an entry is deleted.
     */
    private static final Map<String, Key> KEYS = new HashMap<>();

    private FakeAndroidKeyStore() {}

    public static synchronized void install() {
        // Repeated calls, such as one from each test class, return here, so the provider is
        // registered only once.
        if (Security.getProvider("AndroidKeyStore") != null) return;
        // Provider's constructors are protected, hence the empty anonymous subclass.
        Provider p = new Provider("AndroidKeyStore", 1.0, "in-memory test key store") {};
        // JCA creates these classes by reflection from their names, which needs public static
        // classes with no-arg constructors.
        p.put("KeyStore.AndroidKeyStore", Store.class.getName());
        p.put("KeyGenerator.AES", AesGenerator.class.getName());
        // addProvider places it last in priority, so only requests that name "AndroidKeyStore" are
        // sure to reach it.
        Security.addProvider(p);
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the current time, not the time the key was stored.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * The password and chain are ignored, and an existing key under the same alias is
         * replaced.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        /**
         * Does nothing, but KeyStore still needs load called before use; the keys are in KEYS
         * either way.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private final SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) {}
        /**
         * Any other parameter type fails this cast with ClassCastException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keySize, SecureRandom r) {}

        /**
         * Needs a prior engineInit with a KeyGenParameterSpec, since spec is read here.
         */
        @Override protected SecretKey engineGenerateKey() {
            // Key size is in bits: 128 gives 16 bytes and 256 gives 32. A size of zero or less
            // also gives 32 bytes.
            byte[] bytes = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // An existing key under the same alias is replaced.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
