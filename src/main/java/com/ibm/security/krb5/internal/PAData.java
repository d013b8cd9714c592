/*
 * Encodes and decodes PA-DATA elements and lists of them, and builds the encrypted-timestamp
 * pre-authentication. The etype helpers scan a KDC's PA-DATA through entries, which flattens
 * ETYPE-INFO2 into {etype, salt, s2kparams} triples, falling back to ETYPE-INFO only when
 * ETYPE-INFO2 yields no entry. getPreferredEType picks the first supported etype from those
 * triples, and getSaltAndParams returns the salt and parameters for a given etype.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** PA-DATA (RFC 4120 5.2.7): type and value; reads ETYPE-INFO2 (19) and ETYPE-INFO (11). */
public class PAData {
    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue v) throws Asn1Exception, IOException {
        // PA-DATA has no application tag, hence -1; padata-type sits at [1] and padata-value at
        // [2].
        DerValue[] f = Krb5.fields(v, -1);
        type = Krb5.need(f, 1).getInteger();
        value = Krb5.need(f, 2).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        // The leading null leaves tag [0] unused, so type and value get tags [1] and [2], matching
        // the decoder above.
        return Krb5.seq(-1, null, Krb5.integer(type), Krb5.octets(value));
    }

    /** PA-ENC-TIMESTAMP: PA-ENC-TS-ENC { now, its microseconds } encrypted in key with usage 1. */
    public static PAData encTimestamp(EncryptionKey key) throws KrbException, IOException {
        KerberosTime now = KerberosTime.now();
        // The fields are patimestamp [0] and pausec [1], both taken from the same now.
        byte[] ts = Krb5.seq(-1, now.asn1Encode(), Krb5.integer(now.getMicroSeconds()));
        return new PAData(PA_ENC_TIMESTAMP, new EncryptedData(key, ts, Des3EType.KD_AS_REQ_PA_ENC_TS).asn1Encode());
    }

    /** A SEQUENCE OF PA-DATA (METHOD-DATA). */
    public static PAData[] list(DerValue v) throws Asn1Exception, IOException {
        DerValue[] items = Krb5.items(v);
        PAData[] pa = new PAData[items.length];
        for (int i = 0; i < items.length; i++) {
            pa[i] = new PAData(items[i]);
        }
        return pa;
    }

    public static byte[] encode(PAData[] pa) throws IOException {
        // A null array encodes to null, so seq omits the optional padata field.
        if (pa == null) {
            return null;
        }
        List<byte[]> l = new ArrayList<>();
        for (PAData p : pa) {
            l.add(p.asn1Encode());
        }
        return Krb5.seqOf(l);
    }

    /** The first etype of ETYPE-INFO2 (else ETYPE-INFO) that this library supports; else the default. */
    public static int getPreferredEType(PAData[] pa, int defaultEType) throws KrbException, IOException {
        for (Object[] e : entries(pa)) {
            try {
                // Only the exception matters: an etype for which EncTypeConfig.getInstance throws
                // KrbException is skipped.
                EncTypeConfig.getInstance((Integer) e[0]);
                return (Integer) e[0];
            } catch (KrbException unsupported) {
                // try the next entry
            }
        }
        return defaultEType;
    }

    /** Salt and s2kparams of the etype's ETYPE-INFO2 (else ETYPE-INFO) entry, or null. */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pa) throws KrbException, IOException {
        for (Object[] e : entries(pa)) {
            // The first entry with a matching etype wins; null means no ETYPE info names it.
            if ((Integer) e[0] == etype) {
                return new SaltAndParams((String) e[1], (byte[]) e[2]);
            }
        }
        return null;
    }

    /** {etype, salt, s2kparams} of every ETYPE-INFO2 entry, or of ETYPE-INFO when there is no ETYPE-INFO2. */
    private static List<Object[]> entries(PAData[] pa) throws Asn1Exception, IOException {
        List<Object[]> l = new ArrayList<>();
        // ETYPE-INFO2 is tried first. The l.isEmpty() test stops the scan after the first PA-DATA
        // that yields entries, so ETYPE-INFO is read only when ETYPE-INFO2 gave none, and a second
        // element of the same type is never read.
        for (int want : new int[] {PA_ETYPE_INFO2, PA_ETYPE_INFO}) {
            for (int i = 0; pa != null && i < pa.length && l.isEmpty(); i++) {
                if (pa[i].type != want) {
                    continue;
                }
                // The value is itself a DER SEQUENCE OF entries, with etype at [0], salt at [1]
                // and, in ETYPE-INFO2 only, s2kparams at [2].
                for (DerValue item : Krb5.items(new DerValue(pa[i].value))) {
                    DerValue[] f = Krb5.fields(item, -1);
                    // ETYPE-INFO2 carries the salt as a GeneralString; ETYPE-INFO carries it as
                    // octets, which are read as UTF-8 here.
                    String salt = f[1] == null ? null : want == PA_ETYPE_INFO2 ? f[1].getGeneralString()
                            : new String(f[1].getOctetString(), StandardCharsets.UTF_8);
                    // s2kparams exist only in ETYPE-INFO2, so for ETYPE-INFO they are always null.
                    byte[] params = f[2] == null || want != PA_ETYPE_INFO2 ? null : f[2].getOctetString();
                    l.add(new Object[] {Krb5.need(f, 0).getInteger(), salt, params});
                }
            }
        }
        return l;
    }

    /** The salt and string-to-key parameters a KDC gives for an etype. */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }
}
