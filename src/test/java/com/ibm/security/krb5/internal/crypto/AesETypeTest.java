/*
 * Checks the AES Kerberos encryption types byte for byte, both against fixed vectors and against
 * Apache Kerby as a separate implementation. N-fold, string-to-key and ciphertext stealing are
 * tested first. Then come round trips, refusal of altered input, keyed checksums, default etype
 * lists and unsupported etypes. The keys derived in the string-to-key test are reused as ready
 * keys in the other tests, so a derivation break also fails those tests.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.junit.jupiter.api.Test;

class AesETypeTest {
    private static final String SALT = "ATHENA.MIT.EDUraeburn";
    /**
     * Expected string-to-key results for "password", SALT and parameter 1; the later tests use
     * them as plain 16- and 32-byte keys.
     */
    private static final byte[] KEY128 = hex("42263c6e89f4fc28b8df68ee09799f15");
    private static final byte[] KEY256 =
            hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161");

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    void nfoldVectors() { // RFC 3961 A.1
        // The fold argument is the output length in bytes: 8 gives the 16 hex digits expected
        // here, and 21 gives 42.
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("59e4a8ca7c0385c3c37b3f6d2000247cb6e6bd5b3e"),
                new NFold("password").fold(21));
        assertArrayEquals(hex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24));
        assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4"),
                new NFold("kerberos").fold(32));
    }

    @Test
    void stringToKeyVectors() throws Exception { // RFC 3962 B
        char[] pw = "password".toCharArray();
        // The last argument is four big-endian bytes, so {0,0,0,1} is 1 and {0,0,4,0xb0} is 1200;
        // it is the only input that differs between the two 256-bit cases.
        assertArrayEquals(KEY128, new AesEType(17).stringToKey(pw, SALT, new byte[]{0, 0, 0, 1}));
        assertArrayEquals(KEY256, new AesEType(18).stringToKey(pw, SALT, new byte[]{0, 0, 0, 1}));
        assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"),
                new AesEType(18).stringToKey(pw, SALT, new byte[]{0, 0, 4, (byte) 0xb0}));
    }

    @Test
    void ciphertextStealingVectors() throws Exception { // RFC 3962 B, "chicken teriyaki"
        byte[] key = "chicken teriyaki".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "I would like the General Gau's Chicken, please,"
                .getBytes(StandardCharsets.US_ASCII);
        // Ciphertext stealing adds no padding: a 17-byte prefix (one block plus one byte) encrypts
        // to 17 bytes, and a 31-byte prefix to 31.
        assertArrayEquals(hex("c6353568f2bf8cb4d8a580362da7ff7f97"),
                AesEType.cts(key, null, Arrays.copyOf(plain, 17), Cipher.ENCRYPT_MODE));
        assertArrayEquals(hex("fc00783e0efdb2c1d445d4c8eff7ed2297687268d6ecccc0c07b25e25ecfe5"),
                AesEType.cts(key, null, Arrays.copyOf(plain, 31), Cipher.ENCRYPT_MODE));
    }

    @Test
    void roundTripBothSizesAndKerbyReadsIt() throws Exception {
        byte[] msg = "a message of thirty-one bytes!!".getBytes(StandardCharsets.US_ASCII);
        for (byte[] key : new byte[][]{KEY128, KEY256}) {
            // A 16-byte key selects etype 17 and a 32-byte key selects 18.
            EncTypeConfig etype = EncTypeConfig.getInstance(key.length == 16 ? 17 : 18);
            byte[] cipher = etype.encrypt(msg, key, 3);
            // One 16-byte block ahead of the data plus a 12-byte checksum behind it: 16 + 31 + 12
            // = 59 bytes.
            assertEquals(16 + msg.length + 12, cipher.length);
            // Made with no etype, this instance has to take it from the key during decrypt, which
            // the eType comparison then checks.
            AesEType fromKey = new AesEType();
            fromKey.decrypt(cipher, key, null, 3);
            assertArrayEquals(msg, fromKey.decryptedData(null));
            assertEquals(etype.eType(), fromKey.eType());
            org.apache.kerby.kerberos.kerb.type.base.EncryptionKey kerbyKey =
                    new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                            etype.eType(), key);
            // Kerby decrypts the same bytes on its own, so the wire layout is checked, not only
            // this class against itself.
            assertArrayEquals(msg, EncryptionHandler.decrypt(cipher, kerbyKey, KeyUsage.fromValue(3)));
        }
    }

    /**
     * Every refusal must be a KrbApErrException with return code 31, whether the checksum, the
     * usage or the length is wrong.
     */
    private static void assertRefused(byte[] cipher, byte[] key, int usage) {
        KrbApErrException e = assertThrows(KrbApErrException.class,
                () -> new AesEType().decrypt(cipher, key, usage));
        assertEquals(31, e.returnCode());
    }

    @Test
    void tamperedWrongUsageAndShortRefused() throws Exception {
        byte[] cipher = new AesEType(18).encrypt(new byte[40], KEY256, 11);
        byte[] tampered = cipher.clone();
        // One flipped bit inside the encrypted part must fail the integrity check.
        tampered[20] ^= 1;
        assertRefused(tampered, KEY256, 11);
        assertRefused(cipher, KEY256, 12);
        // 27 bytes is below the 28 that a 16-byte block plus a 12-byte checksum need, even for an
        // empty message.
        assertRefused(Arrays.copyOf(cipher, 27), KEY256, 11);
    }

    @Test
    void keyedChecksumMatchesKerby() throws Exception {
        byte[] data = "checksummed data".getBytes(StandardCharsets.US_ASCII);
        for (byte[] key : new byte[][]{KEY128, KEY256}) {
            AesEType etype = new AesEType();
            byte[] mine = etype.calculateKeyedChecksum(data, key, 6);
            byte[] kerby = CheckSumHandler.checksumWithKey(
                    CheckSumType.fromValue(etype.checksumType()), data, key,
                    KeyUsage.fromValue(6)).getChecksum();
            assertArrayEquals(kerby, mine);
        }
    }

    @Test
    void defaultEtypes() throws Exception {
        assertArrayEquals(new int[]{18, 17}, EncTypeConfig.getDefaultEtypes(""));
        EncryptionKey k17 = new EncryptionKey(KEY128, 17, 1);
        EncryptionKey k18 = new EncryptionKey(KEY256, 18, 1);
        EncryptionKey k23 = new EncryptionKey(KEY128, 23, 1);
        // Given keys, only etypes that have a key stay, and they keep the default order: {23, 17}
        // yields just 17, and {17, 18} yields 18 then 17.
        assertArrayEquals(new int[]{17},
                EncTypeConfig.getDefaultEtypes("", new EncryptionKey[]{k23, k17}));
        assertArrayEquals(new int[]{18, 17},
                EncTypeConfig.getDefaultEtypes("", new EncryptionKey[]{k17, k18}));
    }

    @Test
    void unsupportedEtypeAndClosedDes3() {
        // 23 fails at lookup with return code 14; 16 still gets an instance and fails only when a
        // key is derived.
        assertEquals(14, assertThrows(KrbException.class,
                () -> EncTypeConfig.getInstance(23)).returnCode());
        assertThrows(KrbCryptoException.class, () -> EncTypeConfig.getInstance(16)
                .stringToKey("password".toCharArray(), SALT, null));
    }
}
