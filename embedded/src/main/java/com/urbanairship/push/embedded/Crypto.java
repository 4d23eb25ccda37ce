/*
 * Derives a 128-bit AES key from a UUID string and uses it, with a fresh Cipher per call, to
 * encrypt or decrypt whole byte arrays in ECB mode with PKCS5 padding.
 */
package com.urbanairship.push.embedded;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the 16 bytes of the UUID that BoxOffice hands out as the encryption key.
 */
public class Crypto {
    private SecretKeySpec key;

    public static class NullUUID extends Exception {
        private static final long serialVersionUID = 1L;

        public NullUUID(String message) {
            super(message);
        }
    }

    public Crypto(String uuid) throws NullUUID {
        if (uuid == null) {
            throw new NullUUID("No encryption key.");
        }
        UUID u = UUID.fromString(uuid);
        // The 16 bytes are the most significant half then the least significant half, each
        // big-endian as ByteBuffer writes by default. A malformed string makes UUID.fromString
        // throw IllegalArgumentException, not NullUUID.
        byte[] bytes = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        key = new SecretKeySpec(bytes, "AES");
    }

    public byte[] encrypt(byte[] data) throws IOException {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Throws IOException when the data was not encrypted with this key.
     */
    public byte[] decrypt(byte[] data) throws IOException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws IOException {
        try {
            // PKCS5 padding rounds output up to the next 16-byte block: 8 bytes of input encrypt
            // to 16, and 16 bytes to 32. Security exceptions, such as bad padding on decrypt, are
            // rethrown as IOException.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
