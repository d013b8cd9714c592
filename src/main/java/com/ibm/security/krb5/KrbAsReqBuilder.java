/*
 * Builds a Kerberos AS request for one client principal from either a password or a keytab, sends
 * it to the KDC of the client's realm, and decrypts the reply with the same secret. The setters
 * work only while the builder is in state INIT. action() moves it to REQ_OK before sending, and
 * afterwards getCreds, getCCreds and getKeys(true) read the result. sendRequest retries once with
 * a pre-authentication key after return code 24 or 25, and lets ReferralsState decide whether
 * other errors loop again. Pre-authentication data from the error and from the reply accumulates
 * in preAuthData so that getKeys can reuse its salts.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncTypeConfig;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public final class KrbAsReqBuilder {
    /**
     * Set only by the password constructor, as a clone of the caller's array; when it is null,
     * buildRequest, getKeys, sendRequest and processReply use keyTab instead.
     */
    private final char[] password;
    private final KeyTab keyTab;
    private KDCOptions options;
    private PrincipalName clientName;
    private PrincipalName serverName;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    private PAData[] preAuthData;
    private PrincipalName principal;
    int[] etypes;
    private KrbAsReq request;
    private KrbAsRep reply;
    private static Krb5Debug debug;
    private BuilderState state;
    private static final String[] strings;
    
    /**
     * Both principal and clientName start as the same name; any call here returns the builder to
     * INIT.
     */
    private void setPrincipal(final PrincipalName principal) throws KrbException {
        this.principal = principal;
        this.clientName = principal;
        this.state = BuilderState.INIT;
    }
    
    public KrbAsReqBuilder(final PrincipalName principal, final KeyTab keyTab) throws KrbException {
        this.setPrincipal(principal);
        this.keyTab = keyTab;
        this.password = null;
    }
    
    public KrbAsReqBuilder(final PrincipalName principal, final char[] password) throws KrbException {
        this.setPrincipal(principal);
        this.password = password.clone();
        this.keyTab = null;
    }
    
    /**
     * afterAction picks the state required: true needs REQ_OK (after action), false needs INIT.
     * Keytab builders are refused because keys are derived here only from the password.
     */
    public EncryptionKey[] getKeys(final boolean afterAction) throws KrbException {
        this.checkState(afterAction ? BuilderState.REQ_OK : BuilderState.INIT, strings[12]);
        if (this.password == null) {
            I18NException.throwIllegalStateException(strings[11]);
            return null;
        }
        // keys[i] is the key for enctypes[i], so the result is parallel to the configured etype
        // list.
        final int[] enctypes = EncTypeConfig.getDefaultEtypes(strings[13]);
        final EncryptionKey[] keys = new EncryptionKey[enctypes.length];
        String salt = null;
        try {
            // First pass: an etype gets a key here only when preAuthData yields salt and
            // parameters for it, and the last such non-RC4 salt is remembered for the second pass.
            for (int i = 0; i < enctypes.length; ++i) {
                final PAData.SaltAndParams saltAndParams = PAData.getSaltAndParams(enctypes[i], this.preAuthData);
                if (saltAndParams != null) {
                    // etype 23 (RC4-HMAC) is unsalted, so its salt is not reused
                    if (enctypes[i] != 23 && saltAndParams.salt != null) {
                        salt = saltAndParams.salt;
                    }
                    keys[i] = EncryptionKey.acquireSecretKey(this.principal, this.password, enctypes[i], saltAndParams);
                }
            }
            // With no salt learned from pre-authentication data, the principal's own default salt
            // is used.
            if (salt == null) {
                salt = this.principal.getSalt();
            }
            // Second pass fills the remaining slots with the shared salt and no parameters; e.g.
            // etypes {18, 17, 23} with a salt only for 18 give key 0 from its own parameters and
            // keys 1 and 2 from that salt.
            for (int j = 0; j < enctypes.length; ++j) {
                if (keys[j] == null) {
                    keys[j] = EncryptionKey.acquireSecretKey(this.password, salt, enctypes[j], null);
                }
            }
            return keys;
        }
        catch (IOException e) {
            // I/O failures surface as return code 909 with the original exception kept as cause.
            final KrbException wrapped = new KrbException(909);
            wrapped.initCause(e);
            throw wrapped;
        }
    }
    
    public void setOptions(final KDCOptions options) {
        this.checkState(BuilderState.INIT, strings[6]);
        this.options = options;
    }
    
    public void setTarget(final PrincipalName serverName) {
        this.checkState(BuilderState.INIT, strings[4]);
        this.serverName = serverName;
    }
    
    public void setAddresses(final HostAddresses addresses) {
        this.checkState(BuilderState.INIT, strings[8]);
        this.addresses = addresses;
    }
    
    /**
     * encryptionKey is null on the first attempt and holds the pre-authentication key after a
     * 24/25 error.
     */
    private KrbAsReq buildRequest(final EncryptionKey encryptionKey, final ReferralsState referralsState) throws KrbException, IOException {
        PAData[] paData = null;
        int[] requestEtypes;
        if (this.password != null) {
            requestEtypes = EncTypeConfig.getDefaultEtypes(strings[1]);
        }
        else {
            // The keytab keys are read only to narrow the etype list to those the keytab holds,
            // then destroyed at once.
            final EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);
            requestEtypes = EncTypeConfig.getDefaultEtypes(strings[2], keys);
            for (final EncryptionKey key : keys) {
                key.destroy();
            }
        }
        // options persists across retries, so the canonicalize flag is reassigned on every build.
        if (this.options == null) {
            this.options = new KDCOptions();
        }
        if (referralsState.isEnabled()) {
            // KDC option 15 requests name canonicalization
            if (referralsState.sendCanonicalize()) {
                this.options.set(15, true);
            }
            // PA-REQ-ENC-PA-REP
            paData = new PAData[] { new PAData(149, new byte[0]) };
        }
        else {
            // Clears the flag that an earlier attempt with referrals enabled may have set.
            this.options.set(15, false);
        }
        // paData here carries only the referral marker; the preAuthData field is not sent.
        return new KrbAsReq(encryptionKey, this.options, this.clientName, this.serverName, this.startTime, this.endTime, this.renewTill, requestEtypes, this.addresses, paData);
    }
    
    /**
     * Decrypts with the same kind of secret that built the request, then appends any reply PA data
     * after what was kept from a KDC error; e.g. two saved entries plus one from the reply give
     * three, old ones first.
     */
    private KrbAsReqBuilder processReply() throws KrbException, Asn1Exception, IOException {
        if (this.keyTab != null) {
            this.reply.decryptUsingKeyTab(this.keyTab, this.request, this.principal);
        }
        else {
            this.reply.decryptUsingPassword(this.password, this.request, this.principal);
        }
        if (this.reply.getPA() == null) {
            return this;
        }
        if (this.preAuthData == null || this.preAuthData.length == 0) {
            this.preAuthData = this.reply.getPA();
        }
        else {
            final int replyLength = this.reply.getPA().length;
            if (replyLength > 0) {
                final int oldLength = this.preAuthData.length;
                this.preAuthData = Arrays.copyOf(this.preAuthData, this.preAuthData.length + replyLength);
                System.arraycopy(this.reply.getPA(), 0, this.preAuthData, oldLength, replyLength);
            }
        }
        return this;
    }
    
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        boolean preAuthRetried = false;
        EncryptionKey encryptionKey = null;
        KdcComm kdcComm = null;
        final ReferralsState referralsState = new ReferralsState(this);
        while (true) {
            // A new KdcComm for the client's current realm is created whenever ReferralsState
            // reports that the connection should be refreshed.
            if (referralsState.refreshComm()) {
                kdcComm = new KdcComm(this.clientName.getRealmAsString());
            }
            try {
                this.request = this.buildRequest(encryptionKey, referralsState);
                this.reply = new KrbAsRep(kdcComm.send(this.request.encoding()));
                return this;
            }
            catch (KrbException ex) {
                // Only one pre-authentication retry is allowed per hop; a second 24/25 falls
                // through to ReferralsState.
                if (!preAuthRetried && (ex.returnCode() == 24 || ex.returnCode() == 25)) {
                    KrbAsReqBuilder.debug.out(Krb5Debug.AS, strings[10]);
                    preAuthRetried = true;
                    final KRBError error = ex.getError();
                    // The KDC's preferred etype is read from the error PA, defaulting to the first
                    // configured etype.
                    final int preferredEType = PAData.getPreferredEType(error.getPA(), EncTypeConfig.getDefaultEtypes(strings[9])[0]);
                    if (this.password == null) {
                        final EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);
                        if ((encryptionKey = EncryptionKey.findKey(preferredEType, keys)) != null) {
                            // Cloned before the keytab keys are destroyed so the retry key
                            // survives; with no matching key it stays null and the next request
                            // goes without pre-authentication.
                            encryptionKey = (EncryptionKey)encryptionKey.clone();
                        }
                        for (final EncryptionKey key : keys) {
                            key.destroy();
                        }
                    }
                    else {
                        encryptionKey = EncryptionKey.acquireSecretKey(this.principal, this.password, preferredEType, PAData.getSaltAndParams(preferredEType, error.getPA()));
                    }
                    // Saved so that getKeys can later derive keys with the KDC-supplied salts.
                    this.preAuthData = error.getPA();
                }
                else {
                    // Rethrown unless ReferralsState handles it; after a handled error the retry
                    // flag and key reset, since the next realm starts fresh.
                    if (!referralsState.handleError(ex)) {
                        throw ex;
                    }
                    preAuthRetried = false;
                    encryptionKey = null;
                }
            }
        }
    }
    
    /**
     * State switches to REQ_OK before sending, so even a failed attempt cannot be repeated with
     * this builder and setters are refused afterwards.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
        this.checkState(BuilderState.INIT, strings[5]);
        this.state = BuilderState.REQ_OK;
        return this.sendRequest().processReply();
    }
    
    public Credentials getCreds() throws Exception {
        this.checkState(BuilderState.REQ_OK, strings[7]);
        return this.reply.getCreds();
    }
    
    public com.ibm.security.krb5.internal.ccache.CachedCredentials getCCreds() {
        this.checkState(BuilderState.REQ_OK, strings[3]);
        return this.reply.getCCreds();
    }
    
    public void destroy() {
        // Only the state changes; every later checkState call then fails.
        this.state = BuilderState.DESTROYED;
    }
    
    /**
     * On mismatch an IllegalStateException is raised through the i18n helper, with the required
     * state's name as its argument.
     */
    private void checkState(final BuilderState required, final String key) {
        if (this.state != required) {
            I18NException.throwIllegalStateException(key, new String[] { required + strings[0] });
        }
    }
    
    // Reverses the XOR masking applied to the string table.
    private static String decode(final String s) {
        // Each character is XORed with a mask picked by its index modulo 5, so the five masks
        // repeat every five characters; results are interned.
        final char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; ++n) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 102;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
    
    static {
        // The string table is decoded once at class load, and the debug prefix includes the name
        // of the thread that loads the class.
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n) {
            strings[n] = decode(encoded[n]);
        }
        KrbAsReqBuilder.debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[14]);
    }
}
