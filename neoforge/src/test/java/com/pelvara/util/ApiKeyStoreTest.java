/*
 * Checks that ApiKeyStore round-trips a key through its enc:-prefixed stored form and passes
 * unprefixed text through unchanged. It also checks that an empty string comes back when the part
 * after the prefix is not valid Base64, or is well-formed Base64 of sixteen zero bytes.
 */
package com.pelvara.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiKeyStoreTest {

    @Test
    void storedKeyIsObfuscatedAndReadBack() {
        String stored = ApiKeyStore.encrypt("sk-test-123");
        assertTrue(stored.startsWith("enc:"));
        assertEquals("sk-test-123", ApiKeyStore.resolve(stored));
    }

    @Test
    void plainTextPassesThroughAndDamagedValueGivesEmpty() {
        assertEquals("sk-plain", ApiKeyStore.resolve("sk-plain"));
        assertEquals("", ApiKeyStore.resolve("enc:not-base64!"));
        assertEquals("", ApiKeyStore.resolve("enc:" + java.util.Base64.getEncoder().encodeToString(new byte[16])));
    }
}
