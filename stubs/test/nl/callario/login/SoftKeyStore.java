/*
 * Vervanger voor het Android Keystore (beveiligde hardware, hier niet te hebben): een JCA-provider
 * "AndroidKeyStore" met EC P-256-sleutels in software, in het geheugen. Alleen wat Keys aanroept.
 * De testharnas installeert hem, zoals het platform dat op een telefoon doet. invalidateAll()
 * speelt een nieuw ingestelde vingerafdruk na: ondertekenen met de bestaande sleutels geeft dan
 * KeyPermanentlyInvalidatedException.
 */
package nl.callario.login;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftKeyStore extends Provider {
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();

    private SoftKeyStore() {
        super("AndroidKeyStore", "1.0", "Software-vervanger voor het Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("Signature.SHA256withECDSA", Signer.class.getName());
        put("Signature.SHA256withECDSA SupportedKeyClasses", StoredKey.class.getName());
    }

    /** Installeert een lege provider, zoals bij het opstarten van een telefoon. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        Security.addProvider(new SoftKeyStore());
    }

    /** Zoals het inschrijven van een nieuwe vingerafdruk. */
    public static void invalidateAll() {
        // Every stored key is marked invalid in this stub, unlike the Android Keystore, which
        // invalidates only keys that were generated as requiring user authentication and as
        // invalidated by biometric enrollment.
        for (StoredKey k : KEYS.values()) k.invalidated = true;
    }

    /** Verwijzing naar een sleutel in de store; de privésleutel zelf is niet uit te lezen. */
    public static final class StoredKey implements PrivateKey {
        final PrivateKey key;
        volatile boolean invalidated;

        StoredKey(PrivateKey key) {
            this.key = key;
        }

        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private KeyPairGenerator ec;

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec verwacht");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // Only the alias and the algorithm parameters of the spec are used; purposes and
            // user-authentication settings are ignored in this stub, unlike the Android Keystore,
            // which enforces them when the key is used.
            alias = spec.getKeystoreAlias();
            try {
                ec = KeyPairGenerator.getInstance("EC");
            } catch (GeneralSecurityException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            ec.initialize(spec.getAlgorithmParameterSpec(), random);
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair = ec.generateKeyPair();
            StoredKey stored = new StoredKey(pair.getPrivate());
            KEYS.put(alias, stored);
            return new KeyPair(pair.getPublic(), stored);
        }
    }

    public static final class Signer extends SignatureSpi {
        private Signature real;

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) throw new InvalidKeyException("Geen sleutel uit deze store");
            // Zoals het Keystore na een nieuw ingestelde vingerafdruk.
            if (((StoredKey) key).invalidated) throw new KeyPermanentlyInvalidatedException();
            try {
                real = Signature.getInstance("SHA256withECDSA");
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
            real.initSign(((StoredKey) key).key);
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { real.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { real.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return real.sign(); }
        // De sleutels ondertekenen alleen (PURPOSE_SIGN).
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { throw new InvalidKeyException("Alleen ondertekenen"); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { throw new SignatureException("Alleen ondertekenen"); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected Object engineGetParameter(String param) { throw new UnsupportedOperationException(); }
    }

    /** De store zelf: sleutels ontstaan alleen via de KeyPairGenerator, certificaten zijn er niet. */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Certificates are always null in this stub, unlike the Android Keystore, which keeps a
         * self-signed certificate for each generated key pair.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * No creation date is kept in this stub, unlike the Android Keystore, which returns the
         * date the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        /**
         * Importing a key throws in this stub, unlike the Android Keystore, which accepts a
         * private key together with its certificate chain.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
