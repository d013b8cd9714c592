/*
 * Resolves a Kerberos realm to a list of host strings by reading directory attributes through a
 * JNDI URL context. Each lookup builds a query name from a stored prefix and the realm. It runs
 * the lookup inside a doPrivileged block limited to one SocketPermission and turns the returned
 * attribute values into an array; any NamingException yields null. The two-argument form parses
 * values into SrvRecord objects and sorts them. orderByWeight then walks runs of equal priority
 * and calls pickByWeight once per record, drawing hosts at random in proportion to weight. All
 * constants come from the static initializer.
 */
package com.ibm.security.krb5;

import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

public class KrbServiceLocator
{

    /**
     * Positional constants used as debug text, query-name prefixes, URL schemes, permission
     * actions and attribute names; every use site reads a fixed index, so entries must keep their
     * order.
     */
    private static final String[] strings;

    static {
        srvUrlScheme = decode("");
        hostUrlScheme = decode("");
        // The length of 19 covers the highest index read, strings[18], which ends the debug tag.
        final String[] decoded = new String[19];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        strings = decoded;
        srvAttributeIds = new String[] { decode("") };
        hostAttributeIds = new String[] { decode("") };
        random = new Random();
        // The debug tag embeds the name of whichever thread triggers class initialization, not the
        // thread making later lookups.
        debug = new Krb5Debug(strings[17] + Thread.currentThread().getName() + strings[18]);
    }

    /**
     * No instances are made; every member is static.
     */
    private KrbServiceLocator()
    {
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
                    key = 10;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 73;
                    break;
            }
            cs[i] = (char)(cs[i] ^ key);
            i++;
        } while(i < cs.length);
        // Interning lets equal constants share one String instance.
        return new String(cs).intern();
    }

    /**
     * Returns the values of one attribute of the name strings[2] plus realm, in the order the
     * directory gives them. It returns null when the context is not a DirContext, when the name or
     * attribute is absent, or when any NamingException occurs.
     */
    public static String[] getKerberosService(String realm)
    {
        if(Krb5Debug.on(Krb5Debug.UTIL))
            com.ibm.security.krb5.KrbServiceLocator.debug.out(Krb5Debug.UTIL, strings[1] + realm + "");
        String hostname = strings[2] + realm;
        String hostlist[] = null;
        try
        {
            // A fresh, empty environment is passed on each call; the kind of context returned
            // depends on the provider registered for the scheme in strings[0].
            Context ctx = NamingManager.getURLContext(strings[0], new Hashtable(0));
            if(ctx instanceof DirContext)
            {
                DirContext dirCtx = (DirContext) ctx;
                Attributes attrs = null;
                try
                {
                    // The three-argument doPrivileged with a null context limits the elevated
                    // privilege to the single SocketPermission listed, so the lookup gets no wider
                    // rights than that grant.
                    attrs = AccessController.doPrivileged((PrivilegedExceptionAction<Attributes>) () -> lookupHostAttributes(dirCtx, hostname), null, new Permission[] {
                        new SocketPermission("", strings[4])
                    });
                }
                catch(PrivilegedActionException e)
                {
                    // The cause is unwrapped and rethrown so the outer catch handles it like any
                    // other NamingException, and the method returns null.
                    throw (NamingException)e.getCause();
                }
                if(attrs != null)
                {
                    Attribute attr = attrs.get(strings[5]);
                    if(attr != null)
                    {
                        // Values that can't be read or aren't Strings are skipped, and later
                        // values shift down. For example, with three values where the second
                        // fails, currentIndex ends at 2 and the result has two elements.
                        String hosts[] = new String[attr.size()];
                        int currentIndex = 0;
                        for(int i = 0; i < hosts.length; i++)
                            try
                            {
                                hosts[currentIndex] = (String)attr.get(i);
                                currentIndex++;
                            }
                            catch(Exception exception) { }

                        if(currentIndex < hosts.length)
                        {
                            hostlist = new String[currentIndex];
                            System.arraycopy(hosts, 0, hostlist, 0, currentIndex);
                        } else
                        {
                            hostlist = hosts;
                        }
                    }
                }
            }
        }
        catch(NamingException namingexception) { }
        // Debug lines are written only when a result was found.
        if(hostlist != null && Krb5Debug.on(Krb5Debug.UTIL))
        {
            for(int i = 0; i < hostlist.length; i++)
                com.ibm.security.krb5.KrbServiceLocator.debug.out(Krb5Debug.UTIL, strings[3] + i + strings[6] + hostlist[i]);

        }
        return hostlist;
    }

    /**
     * Returns hosts taken from SrvRecord values of the name built from strings[11], proto and
     * realm, ordered by priority run and then by weighted random draw. It returns null on the same
     * failures as the one-argument form. A value that fails to parse as a SrvRecord is dropped.
     */
    public static String[] getKerberosService(String proto, String realm)
    {
        if(Krb5Debug.on(Krb5Debug.UTIL))
            com.ibm.security.krb5.KrbServiceLocator.debug.out(Krb5Debug.UTIL, strings[10] + proto + strings[7] + realm + "");
        String srvName = strings[11] + proto + "" + realm;
        SrvRecord srvRecords[] = null;
        String hostlist[] = null;
        try
        {
            Context ctx = NamingManager.getURLContext(strings[12], new Hashtable(0));
            if(ctx instanceof DirContext)
            {
                DirContext dirCtx = (DirContext) ctx;
                Attributes attrs = null;
                try
                {
                    attrs = AccessController.doPrivileged((PrivilegedExceptionAction<Attributes>) () -> lookupSrvAttributes(dirCtx, srvName), null, new Permission[] {
                        new SocketPermission("", strings[8])
                    });
                }
                catch(PrivilegedActionException e)
                {
                    throw (NamingException)e.getCause();
                }
                if(attrs != null)
                {
                    Attribute attr = attrs.get(strings[9]);
                    if(attr != null)
                    {
                        SrvRecord sRecs[] = new SrvRecord[attr.size()];
                        int currentIndex = 0;
                        for(int i = 0; i < sRecs.length; i++)
                            try
                            {
                                sRecs[currentIndex] = new SrvRecord((String)attr.get(i));
                                currentIndex++;
                            }
                            catch(Exception exception) { }

                        if(currentIndex < sRecs.length)
                        {
                            srvRecords = new SrvRecord[currentIndex];
                            System.arraycopy(sRecs, 0, srvRecords, 0, currentIndex);
                        } else
                        {
                            srvRecords = sRecs;
                        }
                        // This relies on SrvRecord's natural ordering. orderByWeight only compares
                        // neighbours, so records of equal priority must already sit next to each
                        // other.
                        if(currentIndex > 1)
                            Arrays.sort(srvRecords);
                        // If every value failed to parse, srvRecords is empty and orderByWeight
                        // returns null.
                        hostlist = orderByWeight(srvRecords);
                    }
                }
            }
        }
        catch(NamingException namingexception) { }
        return hostlist;
    }

    /**
     * Scans runs of adjacent records with equal priority and draws each run's hosts one at a time.
     * For example, priorities 10, 10, 20 give run 0..1, drawn twice in weighted random order, then
     * run 2..2. The input array is consumed: entries picked from runs of two or more are set to
     * null. An empty list returns null.
     */
    private static String[] orderByWeight(SrvRecord list[])
    {
        String hosts[] = null;
        int index = 0;
        int size = 0;
        int beginIndex = 0;
        int i;
        for(i = 0; i < list.length; i++)
        {
            if(hosts == null)
                hosts = new String[list.length];
            beginIndex = i;
            // This leaves i at the end of the run, and the for loop's i++ then moves to the first
            // index of the next run.
            while(i < list.length - 1 && list[i].priority == list[i + 1].priority)
                i++;
            int endIndex = i;
            size = endIndex - beginIndex + 1;
            // One pick is made per record in the run; each pick nulls its choice, so no host
            // repeats within a run.
            for(int k = 0; k < size; k++)
            {
                hosts[index] = pickByWeight(list, beginIndex, endIndex);
                if(Krb5Debug.on(Krb5Debug.UTIL))
                    com.ibm.security.krb5.KrbServiceLocator.debug.out(Krb5Debug.UTIL, strings[14] + k + strings[15] + beginIndex + strings[13] + endIndex + strings[16] + hosts[index]);
                index++;
            }
        }
        return hosts;
    }

    /**
     * Draws one host from list[beginIndex..endIndex] among entries not yet taken, with chances set
     * by weight, and nulls the chosen entry.
     */
    private static String pickByWeight(SrvRecord list[], int beginIndex, int endIndex)
    {
        String host = null;
        // A one-record run is returned without being nulled; orderByWeight calls only once for
        // such a run.
        if(beginIndex == endIndex)
            return list[beginIndex].hostname;
        int index = 0;
        int totalWeight = 0;
        int randomNum = 0;
        // This stores running totals in each remaining record; for example, weights 3 and 1 give
        // sums 3 and 4.
        for(index = beginIndex; index <= endIndex; index++)
            if(list[index] != null)
            {
                totalWeight += list[index].weight;
                list[index].sum = totalWeight;
            }

        // nextInt(totalWeight + 1) yields 0 to totalWeight inclusive. With sums 3 and 4, draws 0–3
        // pick the first record and a draw of 4 picks the second. If all weights are zero, the
        // draw is 0 and the first remaining entry wins.
        randomNum = totalWeight != 0 ? random.nextInt(totalWeight + 1) : 0;
        for(index = beginIndex; index <= endIndex; index++)
        {
            if(list[index] == null || list[index].sum < randomNum)
                continue;
            host = list[index].hostname;
            break;
        }

        // If no entry qualified, index has run past endIndex and nothing is nulled.
        if(index <= endIndex)
            list[index] = null;
        return host;
    }

    /**
     * The callers pass the context already checked to be a DirContext; only the ids in
     * srvAttributeIds are requested.
     */
    private static Attributes lookupSrvAttributes(Context ctx, String dnsString)
        throws Exception
    {
        return ((DirContext)ctx).getAttributes(dnsString, srvAttributeIds);
    }

    private static Attributes lookupHostAttributes(Context ctx, String dnsString)
        throws Exception
    {
        return ((DirContext)ctx).getAttributes(dnsString, hostAttributeIds);
    }

    private static Krb5Debug debug;
    /**
     * One generator is shared by all lookups; java.util.Random is safe to use from several
     * threads.
     */
    private static final Random random;
    private static final String srvUrlScheme;
    private static final String srvAttributeIds[];
    private static final String hostUrlScheme;
    private static final String hostAttributeIds[];
}
