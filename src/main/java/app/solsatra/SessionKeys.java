/*
 * Immutable references to the raw AES key and IV, plus the RSA-wrapped key and IV in Base64. The
 * arrays are stored without copying, so callers can still change them.
 */
package app.solsatra;

public final class SessionKeys {
    public final byte[] aesKey;
    public final byte[] iv;

    public final String encryptedKey;
    public final String ivBase64;


    SessionKeys(byte[] aesKey, byte[] iv, String encKeyB64,
                String ivB64) {
        this.aesKey       = aesKey;
        this.iv           = iv;

        this.encryptedKey = encKeyB64;
        this.ivBase64     = ivB64;
    }
}
