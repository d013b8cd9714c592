/*
 * Tests RFC 4121 MIC and wrap tokens with AES keys (etypes 17 and 18), built through
 * Krb5WrapToken.create, Krb5WrapToken4 and Krb5WrapToken5. Tokens are made on one side and checked
 * on the other. The tests then flip message or token bits, reflect tokens back to their sender,
 * read from streams that hold extra or missing bytes, cross-read v4 and v5 tokens, and undo a
 * right rotation count.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class Rfc4121TokenTest {

    private static final byte[] MSG = "the message".getBytes(StandardCharsets.US_ASCII);

    private static EncryptionKey key(int etype) {
        // Etype 18 takes a 32-byte key and etype 17 a 16-byte one.
        byte[] b = new byte[etype == 18 ? 32 : 16];
        new SecureRandom().nextBytes(b);
        return new EncryptionKey(b, etype, null);
    }

    private static byte[] mic(EncryptionKey k, byte[] msg, boolean initiator) throws GSSException {
        return Krb5WrapToken.create(1, msg, 0, msg.length, new MessageProp(0, false), 7, initiator, k, null).toBytes();
    }

    private static Krb5WrapToken verify(EncryptionKey k, byte[] token, byte[] msg, boolean initiator) throws GSSException {
        Krb5WrapToken t = (Krb5WrapToken) Krb5WrapToken.create(2, token, 0, token.length, new MessageProp(0, false), 0, initiator, k, null).duplicate();
        t.decode(msg, 0, msg.length);
        return t;
    }

    private static void assertMajor(int major, org.junit.jupiter.api.function.Executable e) {
        assertEquals(major, assertThrows(GSSException.class, e).getMajor());
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void micVerifiesAndRejectsChanges(int etype) throws Exception {
        EncryptionKey k = key(etype);
        byte[] token = mic(k, MSG, true);
        // 28 bytes is the 16-byte header plus the 12-byte HMAC-SHA1-96 checksum, for either key
        // size.
        assertEquals(28, token.length);
        assertEquals(7, verify(k, token, MSG, false).getSeqNumber());

        byte[] other = MSG.clone();
        other[0] ^= 1;
        assertMajor(GSSException.BAD_MIC, () -> verify(k, token, other, false));
        for (int i : new int[] { 12, 20 }) { // a sequence byte, a checksum byte
            byte[] bad = token.clone();
            bad[i] ^= 1;
            assertMajor(GSSException.BAD_MIC, () -> verify(k, bad, MSG, false));
        }
        // not accepted as if the acceptor had sent it
        assertMajor(GSSException.BAD_MIC, () -> verify(k, token, MSG, true));
        // The reverse direction must also work: a token from the acceptor, verified by the
        // initiator.
        verify(k, mic(k, MSG, false), MSG, true);
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void micStreamReadsRawToken(int etype) throws Exception {
        EncryptionKey k = key(etype);
        byte[] token = mic(k, MSG, false);
        // Three extra bytes follow the token and must still be unread afterwards.
        byte[] in = new byte[token.length + 3];
        System.arraycopy(token, 0, in, 0, token.length);
        ByteArrayInputStream is = new ByteArrayInputStream(in);
        Krb5WrapToken t = (Krb5WrapToken) Krb5WrapToken.create(2, is, new MessageProp(0, false), 0, true, k, null).duplicate();
        t.decode(MSG, 0, MSG.length);
        assertEquals(3, is.available());
        // A stream cut at 20 bytes ends inside the checksum.
        ByteArrayInputStream bad = new ByteArrayInputStream(token, 0, 20);
        assertThrows(GSSException.class, () -> Krb5WrapToken.create(2, bad, new MessageProp(0, false), 0, true, k, null).duplicate());
    }

    private static byte[] wrap(boolean v4, EncryptionKey k, boolean privacy, boolean initiator) throws GSSException {
        // The message sits at offset 2 with spare bytes on both sides, so the constructors must
        // honour the offset and length.
        byte[] buf = new byte[MSG.length + 4];
        System.arraycopy(MSG, 0, buf, 2, MSG.length);
        MessageProp p = new MessageProp(0, privacy);
        return (v4 ? new Krb5WrapToken4(1, buf, 2, MSG.length, p, 5, initiator, k, null)
                : new Krb5WrapToken5(1, buf, 2, MSG.length, p, 5, initiator, k, null)).toBytes();
    }

    private static Krb5Token unwrap(boolean v4, EncryptionKey k, byte[] token, boolean initiator) throws GSSException {
        MessageProp p = new MessageProp(0, false);
        return (Krb5Token) (v4 ? new Krb5WrapToken4(2, token, 0, token.length, p, 0, initiator, k, null)
                : new Krb5WrapToken5(2, token, 0, token.length, p, 0, initiator, k, null)).duplicate();
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void wrapRoundTrips(int etype) throws Exception {
        EncryptionKey k = key(etype);
        for (boolean privacy : new boolean[] { false, true }) {
            for (boolean v4 : new boolean[] { false, true }) {
                byte[] token = wrap(v4, k, privacy, true);
                // Byte 2 is the RFC 4121 flags octet: 2 marks a sealed token, and a token sent by
                // the initiator without a subkey sets no other bit.
                assertEquals(privacy ? 2 : 0, token[2]);
                // Reading with the other class shows that v4 and v5 tokens are interchangeable.
                Krb5Token t = unwrap(!v4, k, token, false);
                assertArrayEquals(MSG, t.getPayload());
                assertEquals(privacy, t.prop.getPrivacy());
                assertEquals(5, t.sequenceNumber);
                if (!privacy) {
                    // Byte 5 is the low byte of EC, which for an unsealed token holds the checksum
                    // length 12.
                    assertEquals(12, token[5]);
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void wrapRefusesChangedOrReflectedTokens(int etype) throws Exception {
        EncryptionKey k = key(etype);
        for (boolean privacy : new boolean[] { false, true }) {
            for (boolean v4 : new boolean[] { false, true }) {
                byte[] token = wrap(v4, k, privacy, false);
                byte[] bad = token.clone();
                // Byte 18 lies past the 16-byte header, in the data or encrypted part.
                bad[18] ^= 1;
                assertThrows(GSSException.class, () -> unwrap(v4, k, bad, true));
                // The token was made by the acceptor, so reading it back as the acceptor is a
                // reflection and must fail even when unchanged.
                assertThrows(GSSException.class, () -> unwrap(v4, k, token, false));
                if (!privacy) {
                    // Without sealing the change shows up as BAD_MIC; with sealing any
                    // GSSException is accepted.
                    assertMajor(GSSException.BAD_MIC, () -> unwrap(v4, k, bad, true));
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void wrapUndoesRotation(boolean privacy) throws Exception {
        EncryptionKey k = key(17);
        byte[] token = wrap(false, k, privacy, true);
        // n is the number of bytes after the header; rrc 28 rotates them right by 28 positions.
        int n = token.length - 16, rrc = 28;
        byte[] rotated = token.clone();
        for (int i = 0; i < n; i++) {
            // Byte i moves to (i + rrc) mod n, which is a right rotation.
            rotated[16 + (i + rrc) % n] = token[16 + i];
        }
        // The low RRC byte announces the rotation so the reader can undo it; 28 fits in one byte.
        rotated[7] = (byte) rrc;
        assertArrayEquals(MSG, unwrap(false, k, rotated, false).getPayload());
    }
}
