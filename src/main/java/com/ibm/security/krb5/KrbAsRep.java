/*
 * Decodes an AS reply, decrypts its encrypted part with a key taken from a password or a keytab,
 * and checks the result against the request before building Credentials. The call order is
 * construct, then one decryptUsing method, then getCreds; getCreds returns null until a decrypt
 * has succeeded. Failures to decode, decrypt or match the request are thrown as KrbException or
 * IOException.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/** An AS-REP (RFC 4120 5.4.2); a KRB-ERROR reply is thrown as KrbException(code, error). */
final class KrbAsRep extends KrbRep {
    private final ASRep rep;
    private Credentials creds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        final DerValue encoding = new DerValue(reply);
        ASRep asRep;
        try {
            // If the bytes do not decode as an AS-REP, the same encoding is decoded again as a
            // KRB-ERROR; if that also fails, its exception propagates.
            asRep = new ASRep(encoding);
        }
        catch (Asn1Exception e) {
            final KRBError error = new KRBError(encoding);
            throw new KrbException(error.errorCode, error);
        }
        rep = asRep;
    }

    /** Salt from the reply's ETYPE-INFO2, else the pre-auth key when it has the etype, else the default salt. */
    void decryptUsingPassword(char[] password, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        final int etype = rep.encPart.getEType();
        final PAData.SaltAndParams snp = PAData.getSaltAndParams(etype, rep.pAData);
        final EncryptionKey pakey = asReq.getPreAuthKey();
        // The pre-auth key is reused only when the reply gives no salt or params for the etype and
        // the key has that etype; otherwise a fresh key is derived.
        if (snp == null && pakey != null && pakey.getEType() == etype) {
            decrypt(pakey, asReq);
        }
        else {
            final EncryptionKey key = EncryptionKey.acquireSecretKey(cname, password, etype, snp);
            decrypt(key, asReq);
            // Only the derived key is zeroed here; the pre-auth key still belongs to the request.
            key.destroy();
        }
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        final EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, cname);
        try {
            // The etype of the reply's encrypted part decides which keytab key is used.
            final EncryptionKey key = EncryptionKey.findKey(rep.encPart.getEType(), keys);
            if (key == null) {
                throw new KrbException(14);
            }
            decrypt(key, asReq);
        }
        finally {
            // Every keytab key is zeroed, the one used included; the credentials hold the separate
            // session key from the reply.
            for (EncryptionKey k : keys) {
                k.destroy();
            }
        }
    }

    private void decrypt(EncryptionKey key, KrbAsReq asReq) throws KrbException, IOException {
        // Decrypted with the AS-REP key usage, then trimmed to the DER value's length so any
        // cipher padding does not reach the parser.
        final byte[] plain = rep.encPart.reset(rep.encPart.decrypt(key, Des3EType.KD_AS_REP_ENCPART), true);
        final EncASRepPart part = new EncASRepPart(new DerValue(plain));
        // Must be set before check, which reads rep.encKDCRepPart.
        rep.encKDCRepPart = part;
        check(true, asReq.getMessage(), rep, key);
        // Built only after check has passed, so getCreds never returns a reply that failed the
        // checks.
        creds = new Credentials(rep.ticket, rep.cname, null, part.sname, null, part.key, part.flags, part.authtime,
                part.starttime, part.endtime, part.renewTill, part.caddr);
    }

    Credentials getCreds() {
        return creds;
    }

    CachedCredentials getCCreds() {
        return new CachedCredentials(rep, null);
    }

    PAData[] getPA() {
        return rep.pAData;
    }
}
