/*
 * Checks that Base64 rejects bad input and that Crypto round-trips only with the same UUID key.
 */
package com.urbanairship.push.embedded;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.urbanairship.util.Base64;
import com.urbanairship.util.Base64DecoderException;

import org.junit.Test;

import java.io.IOException;

public class RulesTest {
    static final String KEY = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test(expected = Base64DecoderException.class)
    public void base64RejectsBadInput() throws Exception {
        // '*' is outside the Base64 alphabet.
        Base64.decode("not*base64".getBytes());
    }

    @Test
    public void cryptoNeedsTheSameKey() throws Exception {
        byte[] data = "register".getBytes();
        byte[] encrypted = new Crypto(KEY).encrypt(data);
        assertArrayEquals(data, new Crypto(KEY).decrypt(encrypted));
        try {
            // A different UUID gives a different AES key, and decrypting with it is expected to
            // fail with IOException.
            new Crypto("7c9e6679-7425-40de-944b-e07fc1f90ae7").decrypt(encrypted);
            fail("decrypted with the wrong key");
        } catch (IOException expected) {
        }
    }

    @Test(expected = Crypto.NullUUID.class)
    public void cryptoWithoutKeyThrowsNullUUID() throws Exception {
        new Crypto(null);
    }
}
