/*
 * Checks a store purchase signature. The Base64 key text is decoded and turned into an RSA
 * PublicKey. A SHA1withRSA Signature is set up with that key, given the UTF-8 bytes of the signed
 * data, and checked against the decoded signature. Every failure is logged under TAG and returns
 * false rather than throwing, so callers only need to check the boolean.
 */
package com.android.vending.billing.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the app's key.
 */
public class Security {

    private static final String TAG = "BillingSecurity";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the given
     * Base64 X.509 RSA public key. A missing argument, an unreadable key or signature, or a
     * mismatch gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty strings are turned away here too, so the log names the missing input instead of a
        // decoding exception.
        if (base64PublicKey == null || signedData == null || signature == null
                || base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            Log.w(TAG, "Purchase verification failed: missing data");
            return false;
        }
        try {
            // Android's Base64.decode throws IllegalArgumentException on bad text. The catch below
            // turns that into false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The bytes checked must be exactly the bytes that were signed. The JSON text is
            // therefore passed unchanged and encoded as UTF-8; reformatting it would make a valid
            // signature fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            boolean valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
            if (!valid) {
                Log.w(TAG, "Purchase verification failed: signature does not match");
            }
            return valid;
        } catch (Exception e) {
            // Covers a bad Base64 text, a key that is not an RSA public key and a malformed
            // signature.
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
