// Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric lacks: a JCA provider with
// an in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the key
// under the spec's alias. install() replaces any earlier copy of the provider; with a file, the keys
// outlive the run, as a device's keystore does.
package cc.rro3.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStub extends Provider {
    static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();
    static File file;

    KeyStoreStub() {
        super("AndroidKeyStore", "1.0", "device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static void install(File keys) throws IOException {
        KEYS.clear();
        file = keys;
        if (file != null && file.exists())
            for (String l : Files.readAllLines(file.toPath())) {
                String[] f = l.split("\t");
                KEYS.put(f[0], new SecretKeySpec(Base64.getDecoder().decode(f[1]), "AES"));
            }
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStub());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return KEYS.containsKey(alias) ? new KeyStore.SecretKeyEntry((SecretKey) KEYS.get(alias)) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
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
        /**
         * Storing to a stream does nothing here, while the device keystore throws
         * UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Gen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec needed"); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(b);
            // Keys here are plain SecretKeySpec objects whose getEncoded gives the raw bytes,
            // while device keystore keys keep their material inside and give null; the spec's
            // purposes, block modes and paddings are also ignored, so any Cipher use works, where
            // the device keystore refuses uses the spec did not allow.
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(spec.getKeystoreAlias(), k);
            if (file != null) {
                StringBuilder sb = new StringBuilder();
                KEYS.forEach((a, key) -> sb.append(a).append('\t').append(Base64.getEncoder().encodeToString(key.getEncoded())).append('\n'));
                try { Files.write(file.toPath(), sb.toString().getBytes()); } catch (IOException e) { throw new IllegalStateException(e); }
            }
            return k;
        }
    }
}
