/*
 * Models a negotiation response of up to four optional fields (an enumerated result, a mechanism
 * OID, a response token and a MIC) and converts it to and from a DER SEQUENCE whose elements carry
 * context tags 0 to 3. One constructor takes field values directly and the other parses them
 * through decode. encode writes each non-null field under its tag, and under Microsoft interop
 * with no MIC it repeats the response token in slot 3. Getters hand back the stored objects, and
 * toString and the debug output render bytes through one shared hex encoder.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents the SPNEGO NegTokenResp.
 */
class TargNegToken {
    /**
     * Boxed so that null can mean the field is absent, in which case encode omits tag 0; decode
     * stores any enumerated value it reads, not only the three constants below.
     */
    private Integer negResult;
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    private Oid supportedMech;
    private byte[] responseToken;
    private byte[] mechListMIC;

    private static final String MS_RESPONSE_TOKEN = "".intern();
    private static final String NOT_IMPLEMENTED = "".intern();
    private static final String RESPONSE_TOKEN = "".intern();
    private static final String NEG_RESULT = "".intern();
    private static final String MECH_LIST_MIC = "".intern();
    private static final String RESPONSE_TOKEN1 = "".intern();
    private static final String TRAILER = "".intern();
    private static final String SUPPORTED_MECH = "".intern();
    private static final String NEG_TOKEN_RESP = "".intern();
    private static Debug debug = new Debug();
    /**
     * Read once per instance at construction, so later changes to the debug setting do not affect
     * an existing token.
     */
    private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);

    /*
     * A class to convert hex bytes to a string.
     */
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * The byte arrays are cloned so later changes by the caller do not alter the token; null
     * arguments leave the fields null, and encode then skips them.
     */
    public TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken, byte[] mechListMIC) {
        this.negResult = negResult;
        this.supportedMech = supportedMech;
        if (responseToken != null)
            this.responseToken = responseToken.clone();
        if (mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();
    }

    public TargNegToken(DerInputStream in) throws IOException, GSSException {
        decode(in);
    }

    private void decode(DerInputStream in) throws IOException, GSSException {
        // An empty sequence leaves every field null.
        DerValue[] datum = in.getSequence(3);
        if (datum.length > 0) {
            for (int i = 0; i < datum.length; i++) {
                // Only the low five bits of the tag byte are kept, so class and constructed bits
                // are ignored; for example context tag 0xA2 gives 2.
                int tag = datum[i].getTag() & 0x1f;
                try {
                    switch (tag) {
                    case 0:
                        // getData returns the contents inside the explicit context tag, which hold
                        // the inner enumerated value.
                        negResult = new Integer(datum[i].getData().getEnumerated().intValue());
                        break;
                    case 1:
                        supportedMech = new Oid(datum[i].getData().getOID().toString());
                        break;
                    case 2:
                        responseToken = datum[i].getData().getOctetString();
                        break;
                    case 3:
                        /*
                         * The mech list MIC is skipped when interoperating with Microsoft.
                         */
                        if (!GSSUtil.useMSInterop()) {
                            // Under interop this stays null, so a token encoded with the response
                            // token copied into slot 3 decodes back without a MIC.
                            mechListMIC = datum[i].getData().getOctetString();
                            if (debugEnabled) {
                                debug.out(Debug.OPTS_CAT_CONTEXT, RESPONSE_TOKEN + toHexString(mechListMIC));
                            }
                        }
                        break;
                    default:
                        // A tag number above 3 aborts decoding, and the exception reaches the
                        // caller of the parsing constructor.
                        throw new IOException(NOT_IMPLEMENTED);
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Returns the DER encoding of this token.
     */
    public byte[] encode() throws IOException {
        ArrayList<DerValue> list = new ArrayList<DerValue>();
        DerOutputStream temp;
        if (negResult != null) {
            temp = new DerOutputStream();
            // The enumerated value is built from the decimal text of negResult, for example 1
            // becomes BigInteger 1.
            temp.putEnumerated(new BigInteger(negResult.toString()));
            // The inner encoding is wrapped in a constructed context tag numbered 0, the byte
            // 0xA0; slots 1 to 3 follow the same pattern.
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp.toByteArray()));
        }

        if (supportedMech != null) {
            temp = new DerOutputStream();
            temp.putOID(new ObjectIdentifier(supportedMech.toString()));
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp.toByteArray()));
        }

        if (responseToken != null) {
            temp = new DerOutputStream();
            temp.putOctetString(responseToken);
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp.toByteArray()));
        }

        /*
         * When interoperating with Microsoft and no mechListMIC is set, the responseToken is also placed in the
         * mechListMIC slot.
         */

        if (mechListMIC != null) {
            temp = new DerOutputStream();
            temp.putOctetString(mechListMIC);
            list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp.toByteArray()));
        } else {
            // The response token is written into slot 3 only when interop is on, no MIC is set and
            // a response token exists; otherwise slot 3 is left out.
            if (GSSUtil.useMSInterop()) {
                if (responseToken != null) {
                    if (debugEnabled) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, MS_RESPONSE_TOKEN);
                    }

                    temp = new DerOutputStream();
                    temp.putOctetString(responseToken);
                    list.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp
                                    .toByteArray()));
                }
            }
        }

        // Elements were added in tag order 0 to 3, so the encoded SEQUENCE lists them ascending,
        // skipping absent ones.
        DerValue[] datum = new DerValue[list.size()];
        list.toArray(datum);
        DerOutputStream out = new DerOutputStream();
        out.putSequence(datum);
        return out.toByteArray();
    }

    public Integer getNegResult() {
        return negResult;
    }

    public Oid getSupportedMech() {
        return supportedMech;
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this token and its later
     * encoding.
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(NEG_TOKEN_RESP);
        // Only non-null fields are appended, in tag order, between the heading and the trailer.
        if (negResult != null) {
            buffer.append(NEG_RESULT + negResult.toString());
        }
        if (supportedMech != null) {
            buffer.append(SUPPORTED_MECH + supportedMech.toString());
        }
        if (responseToken != null) {
            buffer.append(RESPONSE_TOKEN1 + toHexString(responseToken));
        }
        if (mechListMIC != null) {
            buffer.append(MECH_LIST_MIC + toHexString(mechListMIC));
        }
        buffer.append(TRAILER);

        return buffer.toString();
    }

    /*
     * Takes a byte array as input and outputs a string representing the byte array in hex.
     */
    private String toHexString(byte[] bytes) {
        // The encoder is static and shared by every instance of the class.
        return hexEncoder.encode(bytes).toString();
    }

}
