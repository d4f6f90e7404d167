/*
 * Builds the body IPayIHActivity posts. sign appends a SHA-256 hex digest of the request to the
 * request itself, and enc turns those bytes into one Base64 form value.
 */
package com.dorbetor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the request string that IPayIHActivity posts to the gateway.
 */
public class Signer {

    /**
     * The request's UTF-8 bytes, followed by "&Signature=" and the lowercase hex SHA-256 of the request.
     */
    public byte[] sign(String request) throws NoSuchAlgorithmException {
        StringBuilder signed = new StringBuilder(request).append("&Signature=");
        // Each digest byte becomes exactly two lowercase hex digits: %02x pads 0x0a to "0a" and
        // prints a negative byte such as -1 as "ff". So the 32-byte digest always gives a
        // 64-character signature.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8))) {
            signed.append(String.format("%02x", b));
        }
        return signed.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * URL-safe Base64 with no line breaks, so that the key travels whole as a form value.
     */
    public static String enc(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
