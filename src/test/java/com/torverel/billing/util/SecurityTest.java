/*
 * Checks purchase signature checks. A freshly made RSA key pair signs a purchase JSON with
 * SHA1withRSA. Security.verifyPurchase must accept the matching base64 key, data and signature,
 * and reject changed data, a changed signature or an empty signature.
 */
package com.torverel.billing.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityTest {

    @Test
    public void purchaseSignatureMustMatchTheKey() throws Exception {
        // a throw-away key pair made by the test alone, standing for the store's signing key
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The key is passed as base64 of its encoded form, with NO_WRAP so the string holds no
        // line breaks.
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String purchaseJson = "{\"orderId\":\"GPA.1\",\"productId\":\"premium\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.INSTANCE.verifyPurchase(publicKey, purchaseJson, signature));
        // Changing purchaseState from 0 to 1 alters the signed bytes, so the same signature no
        // longer matches.
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey, purchaseJson.replace("0}", "1}"), signature));
        // Swaps the first base64 character between A and B, so the signature differs while staying
        // valid base64.
        String otherSignature = signature.startsWith("A") ? "B" + signature.substring(1) : "A" + signature.substring(1);
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey, purchaseJson, otherSignature));
        assertFalse(Security.INSTANCE.verifyPurchase(publicKey, purchaseJson, ""));
    }
}
