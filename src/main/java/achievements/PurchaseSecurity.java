/*
 * Decodes the Base64 public key as an X.509 RSA key. It then checks the Base64 signature over the
 * data's bytes with SHA1withRSA.
 */
package achievements;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import logging.Logger;

/**
 * Checks that a purchase's data was signed by the store with the app's public key.
 */
public class PurchaseSecurity {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws java.io.IOException {
        // Empty or null inputs give false without any logging.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.getInstance().logException(e);
            return false;
        }
    }
}
