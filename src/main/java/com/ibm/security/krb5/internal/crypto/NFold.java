/*
 * Stretches or shrinks a byte string to the requested length by summing rotated copies of it. The
 * constructor copies the input, so later changes to the caller's array do not affect fold, and
 * fold can be called many times with different lengths.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

// The n-fold operation of RFC 3961 5.1.
public final class NFold {
    private final byte[] input;

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    public byte[] fold(int outBytes) {
        int inLen = input.length;
        byte[] out = new byte[outBytes];
        // Empty input has no bits to rotate, so the result is all zero bytes.
        if (inLen == 0) {
            return out;
        }
        int inBits = inLen * 8;
        // lcm bytes hold a whole number of both input and output lengths; a 7-byte input folded to
        // 8 bytes gives lcm 56, that is 8 copies summed into 7 output chunks.
        int lcm = inLen / gcd(inLen, outBytes) * outBytes;
        int[] sum = new int[outBytes];
        // copy k of the input is rotated right by 13 * k bits; the copies are summed in outBytes chunks
        for (int pos = 0; pos < lcm; pos++) {
            int rot = (13 * (pos / inLen)) % inBits;
            int v = 0;
            for (int bit = 0; bit < 8; bit++) {
                // Adding inBits before the modulo keeps the index non-negative, because rot is
                // always less than inBits.
                int src = ((pos % inLen) * 8 + bit - rot + inBits) % inBits;
                v = (v << 1) | ((input[src >> 3] >> (7 - (src & 7))) & 1);
            }
            sum[pos % outBytes] += v;
        }
        // ones'-complement addition: carries wrap around from the top byte to the bottom one
        int carry;
        do {
            carry = 0;
            for (int i = outBytes - 1; i >= 0; i--) {
                int v = sum[i] + carry;
                sum[i] = v & 0xff;
                carry = v >>> 8;
            }
            sum[outBytes - 1] += carry;
        } while (carry != 0);
        for (int i = 0; i < outBytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
