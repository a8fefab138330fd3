/*
 * Checks purchase verification and request signing without a store or network. verifyPurchase
 * answers with an int, and 0 means refused. getSignature must give the same hex for the same text
 * and different hex when the text changes.
 */
package com.landelor.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndSignatureTest {

    @Test
    public void verifyPurchaseRefusesWithThePlaceholderKey() {
        String data = "{\"orderId\":\"1\",\"productId\":\"coins\"}";
        assertEquals(0, GooglePlusActivity.verifyPurchase(GooglePlusActivity.INAPPBILLING_PUBLICKEY, data, ""));
        assertEquals(0, GooglePlusActivity.verifyPurchase(GooglePlusActivity.INAPPBILLING_PUBLICKEY, data, "Zm9yZ2VkIHNpZ25hdHVyZQ=="));
    }

    @Test
    public void signatureDependsOnTheSignedText() {
        String signature = GooglePlusActivity.getSignature("player=100&score=42");
        // The signature is lower-case hex whose length is a whole multiple of 32 characters.
        assertTrue(signature, signature.matches("([0-9a-f]{32})+"));
        assertEquals(signature, GooglePlusActivity.getSignature("player=100&score=42"));
        assertNotEquals(signature, GooglePlusActivity.getSignature("player=100&score=43"));
    }
}
