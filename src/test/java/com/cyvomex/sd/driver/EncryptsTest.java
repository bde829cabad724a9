/*
 * Checks that Encrypts changes a semicolon-separated message, gives it back when decrypted with
 * the key that encrypted it, and returns null when decrypted with the other key.
 */
package com.cyvomex.sd.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.cyvomex.sd.driver.assisstent.Encrypts;

import org.junit.Test;

public class EncryptsTest {

    @Test
    public void roundTripOnlyWithTheSameKey() {
        Encrypts encrypts = new Encrypts(null);
        String plain = "57;4;0;1;15.5;32.5";
        String secret = encrypts.Encrypt("ENCRYPT_KEY_PLACEHOLDER", plain);
        assertNotEquals(plain, secret);
        assertEquals(plain, encrypts.Decrypt("ENCRYPT_KEY_PLACEHOLDER", secret));
        assertNull(encrypts.Decrypt("DECRYPT_KEY_PLACEHOLDER", secret));
    }
}
