/*
 * Exercises RC4-HMAC (etype 23) MIC tokens made and read by WrapToken, with a random 16-byte key
 * for each test instance. Tokens are made on the initiator side and read as the acceptor. The wire
 * format is checked on its own against Kerby's checksum and the JCA HmacMD5 and ARCFOUR
 * primitives. Other tests change message or token bytes, reflect a token to its sender, read a
 * token from a stream, and swap the token id or the signing algorithm.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** RFC 1964 / RFC 4757 MIC tokens, played as the GSS context would. */
class Rfc1964TokenTest {

    private static final byte[] MSG = "pay alice 10".getBytes(StandardCharsets.US_ASCII);
    /**
     * JUnit creates a new instance for each test, so every test method gets its own key.
     */
    private final byte[] keyBytes = new byte[16];
    private final EncryptionKey key;

    Rfc1964TokenTest() {
        new SecureRandom().nextBytes(keyBytes);
        key = new EncryptionKey(keyBytes, 23, null);
    }

    private byte[] getMic(int seq) throws GSSException {
        // qop 0 without privacy, sent as the initiator; the tests read the result as a MIC token.
        return WrapToken.newWrapper(1, MSG, 0, MSG.length, new MessageProp(0, false),
                                    seq, true, key).toBytes();
    }

    private WrapToken received(byte[] token, boolean initiator) throws GSSException {
        // The boolean says whether the receiver is the initiator, so false is the normal direction
        // for tokens from getMic.
        return (WrapToken) WrapToken.newWrapper(2, token, 0, token.length,
            new MessageProp(0, false), 0, initiator, key).duplicate();
    }

    private static int major(org.junit.jupiter.api.function.Executable e) {
        return assertThrows(GSSException.class, e).getMajor();
    }

    @Test
    void rc4MicVerifies() throws Exception {
        WrapToken mic = received(getMic(7), false);
        mic.processInput(MSG, 0, MSG.length);
        assertEquals(7, mic.getSeqNumber());
    }

    @Test
    void rc4MicWireFormatFollowsRfc4757() throws Exception {
        byte[] t = getMic(0x01020304);
        // The last 24 bytes are the RFC 1964 MIC body: an 8-byte header, an 8-byte encrypted
        // sequence and an 8-byte checksum; any GSS framing before them is skipped.
        byte[] inner = Arrays.copyOfRange(t, t.length - 24, t.length);
        byte[] hdr = Arrays.copyOf(inner, 8);
        assertArrayEquals(new byte[] {1, 1, 0x11, 0, -1, -1, -1, -1}, hdr);
        // SGN_CKSUM: the keyed checksum of Kerby (HMAC-MD5, usage 15), first 8 bytes
        byte[] signed = Arrays.copyOf(hdr, 8 + MSG.length);
        System.arraycopy(MSG, 0, signed, 8, MSG.length);
        byte[] cks = CheckSumHandler.checksumWithKey(CheckSumType.HMAC_MD5_ARCFOUR,
            signed, keyBytes, KeyUsage.KRB_SAFE_CKSUM).getChecksum();
        byte[] sgnCksum = Arrays.copyOfRange(inner, 16, 24);
        assertArrayEquals(Arrays.copyOf(cks, 8), sgnCksum);
        // SND_SEQ: RC4 under HMAC(HMAC(K, 0), SGN_CKSUM): BE number, 00 x4 from the initiator
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(keyBytes, "HmacMD5"));
        mac.init(new SecretKeySpec(mac.doFinal(new byte[4]), "HmacMD5"));
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mac.doFinal(sgnCksum), "ARCFOUR"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0, 0, 0},
                          rc4.doFinal(inner, 8, 8));
    }

    @Test
    void changedMessageOrTokenFailsWithBadMic() throws Exception {
        byte[] t = getMic(1);
        WrapToken mic = received(t, false);
        byte[] changed = MSG.clone();
        // Flipping one bit of the message must make verification fail.
        changed[0] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> mic.processInput(changed, 0, changed.length)));
        byte[] badCks = t.clone();
        // The last byte lies in the checksum field.
        badCks[t.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> received(badCks, false).processInput(MSG, 0, MSG.length)));
        // a token reflected back to its sender carries the wrong direction bytes
        assertEquals(GSSException.BAD_MIC, major(() -> received(t, true)));
    }

    @Test
    void streamFormReadsTheByteForm() throws Exception {
        byte[] t = getMic(42);
        // The same token is read through the stream constructor, and both parsed forms must give
        // equal processFinal output.
        WrapToken mic = (WrapToken) WrapToken.newUnwrapper(2, new ByteArrayInputStream(t),
            new MessageProp(0, false), 0, false, key).duplicate();
        mic.processInput(MSG, 0, MSG.length);
        assertEquals(42, mic.getSeqNumber());
        assertArrayEquals(received(t, false).processFinal(), mic.processFinal());
    }

    @Test
    void foreignTokenIdOrAlgorithmIsRefused() throws Exception {
        byte[] t = getMic(1);
        byte[] wrapId = t.clone();
        wrapId[t.length - 24] = 2;           // TOK_ID 02 01
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> received(wrapId, false)));
        byte[] desAlg = t.clone();
        desAlg[t.length - 22] = 0;           // SGN_ALG 00 00 (DES MAC MD5)
        // A different signing algorithm is reported as BAD_QOP, while a different token id gives
        // DEFECTIVE_TOKEN.
        assertEquals(GSSException.BAD_QOP, major(() -> received(desAlg, false)));
    }

    @Test
    void desMicEndsInTheClosedKeyFactory() {
        // An 8-byte key with etype 3 takes the DES path instead of RC4.
        EncryptionKey des = new EncryptionKey(new byte[8], 3, null);
        assertEquals(GSSException.FAILURE, major(() -> WrapToken.newWrapper(1, MSG, 0,
            MSG.length, new MessageProp(0, false), 1, true, des).toBytes()));
    }
}
