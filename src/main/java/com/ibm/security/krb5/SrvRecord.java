/*
 * Parses the text of one SRV record into priority, weight and target host, drops the port, and
 * orders records by priority alone.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

/**
 * One DNS SRV record (RFC 2782): "priority weight port target".
 */
class SrvRecord implements Comparable<SrvRecord> {

    int priority;
    int weight;
    String hostname;
    /** The running weight total written while picking by weight. */
    int sum;

    SrvRecord(String srvRecord) {
        // Tokens split on single spaces, so a missing token throws NoSuchElementException and a
        // non-numeric priority or weight throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(srvRecord, " ");
        priority = Integer.parseInt(st.nextToken());
        weight = Integer.parseInt(st.nextToken());
        st.nextToken(); // the port
        hostname = st.nextToken();
    }

    @Override
    public int compareTo(SrvRecord other) {
        // Records with equal priority compare as 0 whatever their weight, so a sort groups them
        // without ordering them by weight.
        return Integer.compare(priority, other.priority);
    }
}
