/*
 * Produces a message digest of a string with the platform MessageDigest for the named algorithm,
 * as raw bytes or lowercase hex. The no-argument constructor sets no digest engine, so every call
 * then yields an empty array or an empty string.
 */
package com.melvivik.android.etext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes message digests of strings.
 */
public class Encrypter {

    private MessageDigest converter;

    public Encrypter(String algorithm) throws NoSuchAlgorithmException {
        converter = MessageDigest.getInstance(algorithm);
    }


    public Encrypter() {
        converter = null;
    }

    public byte[] encrypt(String input) {

        if (converter == null) {
            return new byte[0];
        }

        byte[] digest = null;

        try {
            byte[] data = input.getBytes();
            // Calling digest right after update hashes exactly this input and resets the engine,
            // so consecutive calls do not mix inputs.
            converter.update(data);
            digest = converter.digest();
        } catch (Exception e) {
        }

        return digest;
    }

    private static char[] hexChars = "0123456789abcdef".toCharArray();
    public String encryptToHexString(String input) {
        byte[] digest = encrypt(input);
        StringBuilder sb = new StringBuilder(digest.length * 2);

        for (byte b : digest) {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in range: byte 0xA7
            // (-89) gives index 10 ('a'), then 7, producing "a7".
            sb.append(hexChars[(b & 0xF0) >>> 4]);
            sb.append(hexChars[b & 0x0F]);
        }

        return sb.toString();
    }

}
