/*
 * Static helpers that build random strings and hex-encoded digests of strings. Text is always
 * encoded as UTF-8 before hashing. createHash takes any algorithm name and formats lowercase hex
 * through Integer.toHexString. sha1Hash always uses SHA-1 and formats uppercase hex through
 * bytesToHex, so the same input hashed with "SHA-1" by both methods differs only in letter case.
 */
package com.fenratix.circleback.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CBCryptoUtils {
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();
    private static final String TAG = "com.fenratix.keystore";

    public static String randomString(int length) {
        // Lengths below 1 are rejected. Each character is drawn on its own from the 36 symbols,
        // digits 0-9 and letters A-Z.
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        char[] buf = new char[length];
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        return new String(buf);
    }

    public static String createHash(String data, String algorithm) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (byte aHash : hash) {
                // Masking with 0xff stops negative bytes from sign-extending. A byte of 0x0A gives
                // "a", and the padding below turns it into "0a".
                String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception exception) {
            // Any failure, including an unknown algorithm name, is rethrown unchecked.
            throw new RuntimeException(exception);
        }
    }

    public static String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public static String bytesToHex( byte[] bytes ) {
        char[] hexChars = new char[ bytes.length * 2 ];
        for( int j = 0; j < bytes.length; j++ ) {
            // The high nibble picks the first character and the low nibble the second. For
            // example, byte -1 becomes v=255, which gives "FF", and 0x3C gives "3C". The output is
            // always twice the input length.
            int v = bytes[ j ] & 0xFF;
            hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
        }
        return new String( hexChars );
    }

}
