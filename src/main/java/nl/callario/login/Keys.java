package nl.callario.login;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Aanmaak van en ondertekenen met inlogsleutels in het Android Keystore.
 * Authenticatie-gebonden (biometrie); de privésleutel verlaat het apparaat
 * nooit en is niet te exporteren.
 *
 * Veiligheidseigenschappen:
 *  • Alleen sterke biometrie, géén device-credential-fallback.
 *  • Timeout = 0 → key-gebruik vereist authenticatie per keer.
 *  • setInvalidatedByBiometricEnrollment(true) → een nieuw
 *    ingestelde biometrie maakt de sleutel definitief ongeldig
 *    (bescherming als iemand een eigen vinger toevoegt).
 */
public final class Keys {
    /**
     * Every alias is PREFIX + credId, for example "tblid_" plus 32 hex characters, 38 characters
     * in total.
     */
    private static final String PREFIX = "tblid_";
    private static final String KEYSTORE = "AndroidKeyStore";

    private Keys() {}

    public static String aliasFor(String credId) {
        return PREFIX + credId;
    }

    /** Willekeurige id voor deze koppeling (32 hex-tekens). */
    public static String newCredId() {
        // 16 random bytes become 32 hex characters.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // %02x always gives two characters per byte, including for negative bytes (-1 gives "ff"),
        // so the length is fixed.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Maakt een nieuwe EC-P-256-sleutel en geeft het publieke deel base64 terug. */
    public static String create(String alias) throws GeneralSecurityException {
        // The key can only sign, with SHA-256 over EC P-256. It must be used via SHA256withECDSA,
        // as in signer().
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);

        // From Android R the timeout and authenticator type are set together. Timeout 0 plus
        // BIOMETRIC_STRONG means a new strong-biometric prompt for every use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Per-keer-authenticatie, alleen sterke biometrie.
            spec.setUserAuthenticationParameters(
                    0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            // On older versions a validity of -1 means authentication is required for every single
            // use of the key.
            spec.setUserAuthenticationValidityDurationSeconds(-1); // -1: elke keer een nieuwe prompt.
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        // Generating with an alias that already exists replaces that entry, so aliases must come
        // from newCredId().
        kpg.initialize(spec.build());
        KeyPair pair = kpg.generateKeyPair();
        // getEncoded() gives the X.509 (SubjectPublicKeyInfo) encoding. NO_WRAP keeps it on one
        // line for JSON.
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Bouwt een Signature voor ondertekenen met de sleutel. Moet als
     * CryptoObject door BiometricPrompt worden ontgrendeld.
     */
    public static Signature signer(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // An AndroidKeyStore instance must be loaded before use. It takes no input stream or
        // password.
        ks.load(null);
        PrivateKey key = (PrivateKey) ks.getKey(alias, null);
        if (key == null) {
            throw new GeneralSecurityException("Sleutel niet gevonden");
        }
        Signature sig = Signature.getInstance("SHA256withECDSA");
        // If biometrics were changed after key creation, this throws
        // KeyPermanentlyInvalidatedException. MainActivity.sign catches that separately.
        sig.initSign(key);
        return sig;
    }

    /**
     * Ondertekent een reeds ontgrendelde Signature (na de geslaagde
     * biometrische prompt). Geeft de handtekening base64.
     */
    public static String sign(Signature sig, String message)
            throws GeneralSecurityException {
        // The message is signed as UTF-8 bytes, so the verifier must build exactly the same
        // string. The Signature must have passed a successful prompt first, or signing fails.
        sig.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    public static void delete(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            // A missing alias is not treated as an error, so this may be called several times for
            // the same alias.
            ks.deleteEntry(alias);
        } catch (Exception e) {
            // Al verwijderd of niet aanwezig: prima.
        }
    }
}
