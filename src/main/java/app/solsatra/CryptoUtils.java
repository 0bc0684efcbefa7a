/*
 * Creates a fresh random AES-256 key and IV, wraps the key with the caller's RSA public key, and
 * later decrypts AES-CBC data with that same key and IV. encryptSessionKey returns both raw and
 * Base64 forms in one SessionKeys. The encoded wrapped key and IV can be sent elsewhere, while the
 * raw arrays are kept for decryptAes.
 */
package app.solsatra;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    private CryptoUtils() {}

    public static SessionKeys encryptSessionKey(PublicKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom rnd = new SecureRandom();
        // 32 random bytes give a 256-bit AES key, and the 16-byte IV matches the AES block size
        // that CBC needs.
        byte[] aesKey = new byte[32];
        rnd.nextBytes(aesKey);
        byte[] iv = new byte[16];
        rnd.nextBytes(iv);


        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // The OAEP parameters are passed explicitly so that both the main digest and MGF1 use
        // SHA-256. The transformation string alone leaves MGF1 on SHA-1 in the default JDK
        // provider.
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));

        byte[] encryptedKey = rsa.doFinal(aesKey);
        String encB64 = Base64.getEncoder().encodeToString(encryptedKey);
        String ivB64 = Base64.getEncoder().encodeToString(iv);

        return new SessionKeys(aesKey, iv, encB64, ivB64);
    }


    /**
     * Expects a 32-byte key and 16-byte IV as made by encryptSessionKey. A wrong key usually
     * surfaces as BadPaddingException.
     */
    public static byte[] decryptAes(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return aes.doFinal(data);
    }
}
