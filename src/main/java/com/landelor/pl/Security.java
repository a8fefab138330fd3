package com.landelor.pl;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store: a SHA1withRSA signature under the app's
 * base64 X.509 RSA public key.
 */
public class Security {
    private static final String LOGTAG = "Security";

    /**
     * Returns true only for a valid signature. An empty argument, a key that does not decode or a
     * signature that does not match is logged and gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(LOGTAG, "verifyPurchase: missing key, data or signature");
            return false;
        }
        try {
            // The key must be base64 of an X.509 public key. Bad base64 or a key that does not
            // decode throws, and the catch turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers these exact UTF-8 bytes, so signedData must be passed on
            // unchanged.
            sig.update(signedData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(LOGTAG, "verifyPurchase: signature does not match");
        } catch (Exception e) {
            Log.e(LOGTAG, "verifyPurchase: " + e);
        }
        return false;
    }
}
