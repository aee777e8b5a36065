/*
 * Wraps DES encryption and decryption, keyed from a token string, for byte arrays, streams and
 * Base64 text. Static helpers add hex encoding, MD5 hex digests and random hex tokens. The
 * constructor prepares one cipher per direction. With a null or empty token both ciphers stay
 * null, so the byte methods return null and the Base64 methods only encode or decode.
 */
package cn.fensadex.utility;

import android.util.Base64;

import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class DataCipher {
	private Cipher _encryptCipher;
    private Cipher _decryptCipher;
    private SecretKeySpec _cipherKey;
    
    final static char[] hexArray = "0123456789abcdef".toCharArray();
    
    /**
     * Used for the token bytes in the constructor and for string conversion in the Base64 methods.
     * Changing it after construction affects only the Base64 methods.
     */
    public String charset = "utf-8";

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 0xFF turns a
     * negative byte such as -1 into 255, giving "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        int idx = 0;

        for (int j=0; j<bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[idx++] = hexArray[v >>> 4];
            hexChars[idx++] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Returns the 32-character hex MD5 of the UTF-8 bytes, or null for null or empty input or if
     * hashing fails.
     */
    public static String md5(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }

        String result = null;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes("utf-8"));

            result = bytesToHex(mDigest.digest());
        } catch(Exception e) {
        }

        return result;
    }

    /**
     * Hashes a string built from two random values and the current time. Because digest() resets
     * the MessageDigest, the result is the MD5 of that first digest: 32 hex characters, or null on
     * failure.
     */
    public static String random() {
        double val = Math.random() * Math.random();

        val *= System.currentTimeMillis();

        String key = "vendor" + val;

        String result = null;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes("utf-8"));
            mDigest.update(mDigest.digest());

            result = bytesToHex(mDigest.digest());
        } catch(Exception e) {
        }

        return result;
    }

    public DataCipher(String token) throws Exception {
        if (token == null || token.length() <= 0) {
            return;
        }

        // The key is the first 8 token bytes, padded with zero bytes for shorter tokens, so "abc"
        // gives its 3 bytes followed by 5 zeros.
        byte[] bytes = token.getBytes(charset);
        byte[] byteTemp = new byte[8];

        for (int i=0; i<8 && i<bytes.length; ++i) {
            byteTemp[i] = bytes[i];
        }

        _cipherKey = new SecretKeySpec(byteTemp, "DES");

        _encryptCipher = Cipher.getInstance("DES");
        _encryptCipher.init(Cipher.ENCRYPT_MODE, _cipherKey);

        _decryptCipher = Cipher.getInstance("DES");
        _decryptCipher.init(Cipher.DECRYPT_MODE, _cipherKey);
    }

    public byte[] encrypt(byte[] buff) throws Exception {
        return _encryptCipher == null ? null : _encryptCipher.doFinal(buff);
    }

    /**
     * Wraps the stream so that bytes read from it come out encrypted.
     */
    public InputStream encrypted(InputStream st) throws Exception {
        return new CipherInputStream(st, _encryptCipher);
    }

    public String encryptBase64(String str) throws Exception {
        byte[] bytes = str.getBytes(charset);

        if (_encryptCipher != null) bytes = _encryptCipher.doFinal(bytes);

        // Padding '=' characters in the Base64 output are replaced with '-'.
        return Base64.encodeToString(bytes, Base64.NO_WRAP).replace('=', '-');
    }

    public byte[] decrypt(byte[] buff) throws Exception  {
        return _decryptCipher == null ? null : _decryptCipher.doFinal(buff);
    }

    public InputStream decrypted(InputStream st) throws Exception  {
        return new CipherInputStream(st, _decryptCipher);
    }

    public String decryptBase64(String str) throws Exception  {
        byte[] bytes = Base64.decode(str, Base64.NO_WRAP);

        if (_decryptCipher != null) bytes = _decryptCipher.doFinal(bytes);

        String retValue = new String(bytes, charset);

        return retValue;
    }
}
