/*
 * Turns the raw bytes a KDC returns for a ticket-granting request into Credentials. The
 * constructor first tries to parse a TGSRep; if that fails, it reads the bytes as a KRBError and
 * throws a KrbException with the error code and text. Otherwise it decrypts the encrypted part
 * with the request's key, decodes it as an EncTGSRepPart and runs the inherited check before
 * building Credentials. It keeps the reply and the request ticket so toCredentialCache can build a
 * cache entry later.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends KrbRep
{

    KrbTgsRep(byte data[], KrbTgsReq req)
        throws KrbException, IOException
    {
        DerValue encoding = new DerValue(data);
        TGSReq tgsReq = req.getTgsReq();
        TGSRep rep = null;
        try
        {
            rep = new TGSRep(encoding);
        }
        catch(Asn1Exception e1)
        {
            // Bytes that don't parse as a reply are read as an error message from the KDC.
            KRBError err = new KRBError(encoding);
            String errStr = "";
            // One trailing NUL character in eText is dropped, so "abc" followed by NUL becomes
            // "abc".
            if(err.eText != null && err.eText.length() > 0)
                if(err.eText.charAt(err.eText.length() - 1) == 0)
                    errStr = err.eText.substring(0, err.eText.length() - 1);
                else
                    errStr = err.eText;
            String tmpStr = describeError(err.errorCode, req);
            StringBuffer errBuf = new StringBuffer(errStr);
            if(tmpStr != null)
                errBuf.append(tmpStr);
            // With neither text nor a principal name, the code-only constructor is used.
            if("".equals(errBuf.toString()))
                throw new KrbException(err.errorCode);
            else
                throw new KrbException(err.errorCode, errBuf.toString(), true);
        }
        // The key-usage value depends on whether the request used a subkey; req.key is the key
        // that decrypts either case.
        byte temp[] = rep.encPart.decrypt(req.key, req.usesSubKey() ? Des3EType.KD_TGS_REP_ENCPART_SUBKEY : Des3EType.KD_TGS_REP_ENCPART_SESSKEY);
        byte enc_tgsRepBytes[] = rep.encPart.reset(temp, true);
        DerValue enc_tgsRep_encoding = new DerValue(enc_tgsRepBytes);
        EncTGSRepPart enc_part = new EncTGSRepPart(enc_tgsRep_encoding);
        rep.encKDCRepPart = enc_part;
        check(false, tgsReq, rep, req.key);
        PrincipalName ticketServer = req.getServerAlias();
        // The requested server alias is kept only when the KDC returned a different server name
        // that is not a two-part name led by tgsPrefix; otherwise the credentials carry no alias.
        if(ticketServer != null && (ticketServer.equals(enc_part.sname) || isCrossRealmTgt(enc_part.sname)))
            ticketServer = null;
        PrincipalName srvProvidedCName = null;
        // The client alias is attached only when the KDC returned the same client name it was
        // sent.
        if(rep.cname.equals(tgsReq.getReqBody().getClient()))
            srvProvidedCName = req.getClientAlias();
        creds = new Credentials(rep.ticket, rep.cname, srvProvidedCName, enc_part.sname, ticketServer, enc_part.key, enc_part.flags, enc_part.authtime, enc_part.starttime, enc_part.endtime, enc_part.renewTill, enc_part.caddr);
        tgsRep = rep;
        tgsReqTicket = req.getTicket();
    }

    public Credentials getCreds()
    {
        return creds;
    }

    com.ibm.security.krb5.internal.ccache.CachedCredentials toCredentialCache()
    {
        return new com.ibm.security.krb5.internal.ccache.CachedCredentials(tgsRep, tgsReqTicket);
    }

    /**
     * True only for a non-null name of exactly two components whose first component equals
     * tgsPrefix; the second component is not examined.
     */
    private static boolean isCrossRealmTgt(PrincipalName tgt)
    {
        boolean isPRealmTgt = false;
        if(tgt != null)
        {
            String tgtStr[] = tgt.getNameStrings();
            if(tgtStr.length == 2 && tgtStr[0].equals(tgsPrefix))
                isPRealmTgt = true;
        }
        return isPRealmTgt;
    }

    /**
     * Returns the request's client principal name for code 6 and its server name for code 7. It
     * returns null for every other code, which leaves only eText in the message.
     */
    private String describeError(int errCode, KrbTgsReq req)
    {
        String msg = null;
        if(errCode == 6)
            msg = "" + req.getPrincName();
        else
        if(errCode == 7)
            msg = "" + req.getServName();
        return msg;
    }

    // Unmasks a string constant by XOR-ing each character with a rotating five-value key.
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        int i = 0;
        if(cs.length > 0) do
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 21;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while(i < cs.length);
        return new String(cs).intern();
    }

    private TGSRep tgsRep;
    private Credentials creds;
    private Ticket tgsReqTicket;
    private static final String tgsPrefix;

    static 
    {
        tgsPrefix = decode("");
    }
}
