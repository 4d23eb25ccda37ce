/*
 * Delegates to java.util.Base64's basic encoder and decoder, turning the decoder's unchecked
 * IllegalArgumentException on malformed input into the checked Base64DecoderException.
 */
package com.urbanairship.util;

public class Base64 {

    public static byte[] encodeBytesToBytes(byte[] source) {
        return java.util.Base64.getEncoder().encode(source);
    }

    public static byte[] decode(byte[] source) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
