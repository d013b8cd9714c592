/*
 * Category-filtered debug output for the Kerberos code. A static BitSet of enabled categories,
 * shared by every instance, is filled once at class load from an option list. Each out and
 * exception call checks that set before printing to standard output. Instances differ only in the
 * prefix placed after the category label and in their own hex encoder for byte arrays. The static
 * initializer must build the strings and categoryLabels tables before applyOptions and
 * updateDescription run, since both index into strings. Any exception while printing empties the
 * shared set, after which only the EXCEPTION path of the exception methods still prints.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Category numbers double as bit indexes in enabledCategories and as indexes into
     * categoryLabels; LAST marks the highest one, so isValidCategory accepts 1 through 13.
     */
    public static final int ALL = 1, OFF = 2, CCACHE = 3, AS = 4, CONFIG = 5, EXCEPTION = 6, CRYPTO = 7, KTAB = 8, KDC = 9, RCACHE = 10,
            TGS = 11, TOOL = 12, UTIL = 13, LAST = 13;
    /**
     * One more than LAST so that index 13 fits; index 0 is never set through set or applyOptions,
     * since both only touch 1 to 13.
     */
    private static final int BIT_SET_SIZE = LAST + 1;

    /**
     * Printed just before applyOptions stops the JVM.
     */
    private static String exitMessage;
    /**
     * Cached text returned by toString. Only updateDescription rewrites it, so set and unset leave
     * it describing the state at its last call.
     */
    private static String description;
    /**
     * Never null after construction, because a null argument becomes the empty string.
     */
    private String prefix;
    /**
     * Static and shared by every instance. Turning everything off replaces it with a fresh BitSet
     * rather than clearing bits.
     */
    private static BitSet enabledCategories;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Raw option list read at class load. Null means no options, and the static initializer also
     * sets it to null when loading fails.
     */
    private static String debugOptions;

    public Krb5Debug() {
        this(null);
    }

    /**
     * Both constructors end here, which is what keeps prefix non-null for the out methods.
     */
    public Krb5Debug(String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
    }

    /**
     * Prints one line made of the category label, the prefix, the thread name and the message. The
     * thread name is dropped when the prefix already contains it. With prefix "[main]" and thread
     * "main", indexOf returns 1, so the label and prefix are followed by two spaces and then the
     * message.
     */
    public void out(int category, String message) {
        String msgString = null;
        String threadName = Thread.currentThread().getName();
        // ALL and OFF are switches rather than output categories, so messages tagged with them
        // never print.
        if (category == ALL || category == OFF) return;
        try {
            if (!on(category)) return;
            if (prefix != null) {
                threadName = (prefix.indexOf(threadName) >= 0 ? "" : threadName);
                msgString = categoryLabels[category] + prefix + " " + threadName + " " + message;
            } else {
                msgString = categoryLabels[category] + " " + threadName + " " + message;
            }
            System.out.println(msgString);
            System.out.flush();
        } catch (Exception e1) {
            System.out.println(strings[38] + e1.toString());
            enabledCategories = new BitSet(BIT_SET_SIZE);
            updateDescription();
        }
    }

    /**
     * Prints a byte array as a hex dump from HexDumpEncoder.encodeBuffer, using the same label,
     * prefix and thread-name rules as the message form.
     */
    public void out(int category, byte[] bytes) {
        String msgString = null;
        String threadName = Thread.currentThread().getName();
        if (category == ALL || category == OFF) return;
        try {
            if (!on(category)) return;
            if (bytes == null) {
                // A null array prints only the label and a fixed marker from the strings table,
                // without the thread name.
                msgString = categoryLabels[category] + ((prefix != null) ? (prefix + strings[1])
                        : strings[0]);
            } else {
                String hexDump = hexEncoder.encodeBuffer(bytes);
                // Relies on prefix being non-null, which both constructors guarantee.
                threadName = (prefix.indexOf(threadName) >= 0 ? "" : threadName);
                msgString = (prefix != null) ? categoryLabels[category] + prefix + " " + threadName + " " + hexDump : categoryLabels[category]
                        + " " + threadName + " " + hexDump;
            }
            System.out.println(msgString);
            System.out.flush();
        } catch (Exception e1) {
            System.out.println(strings[38] + e1.toString());
            enabledCategories = new BitSet(BIT_SET_SIZE);
            updateDescription();
        }
    }

    /**
     * Prints the label line first, then the dump. Each call checks the category on its own, so
     * both lines appear only if the category stays enabled between them.
     */
    void outBytesWithLabel(int category, byte[] bytes, String label) {
        out(category, label);
        out(category, bytes);
    }

    /**
     * True when any bit other than OFF is set. OFF is not tested, so the OFF bit that applyOptions
     * sets for a null option list leaves this false.
     */
    public static boolean on() {
        return (enabledCategories.get(ALL) || enabledCategories.get(KDC) || enabledCategories.get(CCACHE) || enabledCategories.get(CONFIG)
                || enabledCategories.get(EXCEPTION) || enabledCategories.get(CRYPTO) || enabledCategories.get(AS) || enabledCategories.get(TGS)
                || enabledCategories.get(KTAB) || enabledCategories.get(RCACHE) || enabledCategories.get(UTIL) || enabledCategories.get(TOOL));
    }

    /**
     * ALL enables every category, so category 5 prints when either bit 5 or bit 1 is set.
     */
    public static boolean on(int category) {
        return (enabledCategories.get(category) || enabledCategories.get(ALL));
    }

    /**
     * OFF swaps in an empty set instead of setting a bit, and numbers outside 1 to 13 are ignored.
     * The lock is this instance, while the set is static.
     */
    public synchronized void set(int category) {
        if (category == OFF) {
            enabledCategories = new BitSet(BIT_SET_SIZE);
        } else if (isValidCategory(category)) enabledCategories.set(category);
    }

    /**
     * Accepts OFF and ALL too; set and unset handle those two before calling this.
     */
    private boolean isValidCategory(int category) {
        if (category >= ALL && category <= LAST) return true;
        return false;
    }

    /**
     * Unsetting ALL clears every category, not only the ALL bit. OFF is ignored and out-of-range
     * numbers are skipped.
     */
    public void unset(int category) {
        if (category == OFF) return;
        if (category == ALL) enabledCategories = new BitSet(BIT_SET_SIZE);
        else if (isValidCategory(category)) enabledCategories.clear(category);
    }

    /**
     * Returns the cached text, which can lag behind set and unset calls made since the last
     * refresh.
     */
    public String toString() {
        return description;
    }

    /**
     * Starts from strings[14] and then appends one of three things: the ALL entry, the entry for
     * no output, or one entry per enabled category. Enabled categories are appended in a fixed
     * order that differs from the constant order.
     */
    private static synchronized void updateDescription() {
        StringBuffer stringBuffer = new StringBuffer(strings[14]);
        if (enabledCategories.get(ALL)) stringBuffer.append(strings[6]);
        else if (!on()) stringBuffer.append(strings[10]);
        else {
            if (enabledCategories.get(KDC)) stringBuffer.append(strings[11]);
            if (enabledCategories.get(CONFIG)) stringBuffer.append(strings[2]);
            if (enabledCategories.get(EXCEPTION)) stringBuffer.append(strings[5]);
            if (enabledCategories.get(CCACHE)) stringBuffer.append(strings[3]);
            if (enabledCategories.get(AS)) stringBuffer.append(strings[8]);
            if (enabledCategories.get(TGS)) stringBuffer.append(strings[12]);
            if (enabledCategories.get(CRYPTO)) stringBuffer.append(strings[4]);
            if (enabledCategories.get(KTAB)) stringBuffer.append(strings[13]);
            if (enabledCategories.get(RCACHE)) stringBuffer.append(strings[9]);
            if (enabledCategories.get(UTIL)) stringBuffer.append(strings[7]);
            if (enabledCategories.get(TOOL)) stringBuffer.append(strings[15]);
            // A trailing space left by the last appended entry is turned into ']' to close the
            // list.
            int i = stringBuffer.length() - 1;
            if (stringBuffer.charAt(i) == ' ') stringBuffer.setCharAt(i, ']');
            else stringBuffer.append("");
        }
        description = stringBuffer.toString();
    }

    /**
     * Prints only the exception's toString, with no label or prefix. EXCEPTION prints even when
     * its bit is clear, so exception output survives the reset done by a failed print.
     */
    public void out(int category, Exception exception) {
        try {
            if (exception == null) return;
            if (category == EXCEPTION || on(category)) {
                System.out.println(exception.toString());
                System.out.flush();
            }
        } catch (Exception e1) {
            System.out.println(strings[16] + e1.toString());
            enabledCategories = new BitSet(BIT_SET_SIZE);
            updateDescription();
        }
    }

    /**
     * Writes the label and prefix to standard output, then the stack trace through
     * printStackTrace, which writes to standard error. The same EXCEPTION rule as the method above
     * applies.
     */
    public void exception(int category, Exception exception) {
        String msgString = null;
        try {
            if (exception == null) return;
            if (category == EXCEPTION || on(category)) {
                msgString = (prefix != null) ? categoryLabels[category] + prefix : categoryLabels[category];
                System.out.println(msgString);
                exception.printStackTrace();
                System.out.flush();
            }
        } catch (Exception e1) {
            System.out.println(strings[37] + e1.toString());
            enabledCategories = new BitSet(BIT_SET_SIZE);
            updateDescription();
        }
    }

    /**
     * Turns debugOptions into category bits. Tokens are split on the characters of strings[32] and
     * compared ignoring case. The strings[24] token sets ALL and the strings[23] token empties the
     * set, and either one stops the scan so later tokens are ignored. Unknown tokens are skipped,
     * and one group of tokens prints exitMessage and ends the JVM with status 0.
     */
    private static void applyOptions() {
        if (debugOptions == null) {
            // on() does not read OFF, so a missing option list leaves all output off.
            enabledCategories.set(OFF);
            return;
        } else {
            boolean done = false;
            StringTokenizer stringTokenizer = new StringTokenizer(debugOptions, strings[32]);
            while (stringTokenizer.hasMoreTokens() && !done) {
                String option = stringTokenizer.nextToken();
                if (option.equalsIgnoreCase(strings[23])) {
                    enabledCategories = new BitSet(BIT_SET_SIZE);
                    done = true;
                } else if (option.equalsIgnoreCase(strings[24])) {
                    enabledCategories.set(ALL);
                    done = true;
                }
                else if (option.equalsIgnoreCase(strings[33])) enabledCategories.set(KDC);
                else if (option.equalsIgnoreCase(strings[29])) enabledCategories.set(CCACHE);
                else if (option.equalsIgnoreCase(strings[25])) enabledCategories.set(AS);
                else if (option.equalsIgnoreCase(strings[20])) enabledCategories.set(TGS);
                else if (option.equalsIgnoreCase(strings[17])) enabledCategories.set(CRYPTO);
                else if (option.equalsIgnoreCase(strings[26]) || option.equalsIgnoreCase(strings[18])) enabledCategories.set(CONFIG);
                else if (option.equalsIgnoreCase(strings[27])) enabledCategories.set(KTAB);
                else if (option.equalsIgnoreCase(strings[30]) || option.equalsIgnoreCase(strings[19])) enabledCategories.set(EXCEPTION);
                else if (option.equalsIgnoreCase(strings[31])) enabledCategories.set(RCACHE);
                else if (option.equalsIgnoreCase(strings[21])) enabledCategories.set(UTIL);
                else if (option.equalsIgnoreCase(strings[28]) || option.equalsIgnoreCase(strings[34])) enabledCategories.set(TOOL);
                else if (option.equalsIgnoreCase(strings[36]) || option.equalsIgnoreCase(strings[22]) || option.equalsIgnoreCase("")
                        || option.equalsIgnoreCase(strings[35])) {
                    System.out.println(exitMessage);
                    System.out.flush();
                    System.exit(0);
                }
            }
            // Falls back to KDC when nothing was set, including after the strings[23] token
            // emptied the set: a list holding only that token ends with KDC enabled.
            if (enabledCategories.isEmpty()) enabledCategories.set(KDC);
        }
    }

    // Strings of fewer than two characters get their first character masked with 0x59.
    private static char[] xorChars(String pStr) {
        char[] chars = pStr.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        // The body runs once, because the empty case has already returned and length is never 0 at
        // the test.
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ '\131');
        return chars;
    }

    // Unmasks every character with a five-byte rotating key.
    private static String decodeString(char[] pChars) {
        char[] chars = pChars;
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int xorKey;
            // The key rotates with period five over the index: positions 0 and 5 use '@',
            // positions 1 and 6 use ')', and position 7 uses 'w' since 7 % 5 is 2.
            switch (i % 5) {
            case 0:
                xorKey = '@';
                break;
            case 1:
                xorKey = ')';
                break;
            case 2:
                xorKey = 'w';
                break;
            case 3:
                xorKey = '\037';
                break;
            default:
                xorKey = 'Y';
                break;
            }
            // XOR is its own inverse, so applying the same key at the same position twice restores
            // the input.
            chars[i] = (char) (chars[i] ^ xorKey);
            i++;
        } while (i < chars.length);
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Indexed by category number; every printed line starts with the entry for its category.
     */
    private static final String categoryLabels[] = new String[BIT_SET_SIZE];

    /**
     * Assigned once, in the static initializer, to a 39-entry table. Entry 14 starts the
     * description, entries 16, 37 and 38 precede failure messages, and others are the option words
     * matched by applyOptions.
     */
    private static final String strings[];

    // Builds the message table and category labels, then applies the configured debug options.
    static {
        char[] tmpChars;
        String tmpString = "";
        // Drives a small state machine. The value -1 hits the default case, which fills str[0] and
        // moves to 0. Each case k then fills str[k+1] and moves to k+1, until case 37 fills
        // str[38], publishes the table and breaks.
        int tmpLineNumber = -1;
        String str[] = new String[39];
        do {
            // Each pass transforms the string that the previous case reset before continue. In
            // this do-while(true), continue jumps to the always-true test and starts the next
            // pass.
            tmpChars = xorChars(tmpString);
            tmpString = decodeString(tmpChars);
            switch (tmpLineNumber) {
            case 0:
                str[1] = tmpString;
                tmpLineNumber = 1;
                tmpString = "";
                continue;
            case 1:
                str[2] = tmpString;
                tmpLineNumber = 2;
                tmpString = "";
                continue;
            case 2:
                str[3] = tmpString;
                tmpLineNumber = 3;
                tmpString = "";
                continue;
            case 3:
                str[4] = tmpString;
                tmpLineNumber = 4;
                tmpString = "";
                continue;
            case 4:
                str[5] = tmpString;
                tmpLineNumber = 5;
                tmpString = "";
                continue;
            case 5:
                str[6] = tmpString;
                tmpLineNumber = 6;
                tmpString = "";
                continue;
            case 6:
                str[7] = tmpString;
                tmpLineNumber = 7;
                tmpString = "";
                continue;
            case 7:
                str[8] = tmpString;
                tmpLineNumber = 8;
                tmpString = "";
                continue;
            case 8:
                str[9] = tmpString;
                tmpLineNumber = 9;
                tmpString = "";
                continue;
            case 9:
                str[10] = tmpString;
                tmpLineNumber = 10;
                tmpString = "";
                continue;
            case 10:
                str[11] = tmpString;
                tmpLineNumber = 11;
                tmpString = "";
                continue;
            case 11:
                str[12] = tmpString;
                tmpLineNumber = 12;
                tmpString = "";
                continue;
            case 12:
                str[13] = tmpString;
                tmpLineNumber = 13;
                tmpString = "";
                continue;
            case 13:
                str[14] = tmpString;
                tmpLineNumber = 14;
                tmpString = "";
                continue;
            case 14:
                str[15] = tmpString;
                tmpLineNumber = 15;
                tmpString = "";
                continue;
            case 15:
                str[16] = tmpString;
                tmpLineNumber = 16;
                tmpString = "";
                continue;
            case 16:
                str[17] = tmpString;
                tmpLineNumber = 17;
                tmpString = "";
                continue;
            case 17:
                str[18] = tmpString;
                tmpLineNumber = 18;
                tmpString = "";
                continue;
            case 18:
                str[19] = tmpString;
                tmpLineNumber = 19;
                tmpString = "";
                continue;
            case 19:
                str[20] = tmpString;
                tmpLineNumber = 20;
                tmpString = "";
                continue;
            case 20:
                str[21] = tmpString;
                tmpLineNumber = 21;
                tmpString = "";
                continue;
            case 21:
                str[22] = tmpString;
                tmpLineNumber = 22;
                tmpString = "";
                continue;
            case 22:
                str[23] = tmpString;
                tmpLineNumber = 23;
                tmpString = "";
                continue;
            case 23:
                str[24] = tmpString;
                tmpLineNumber = 24;
                tmpString = "";
                continue;
            case 24:
                str[25] = tmpString;
                tmpLineNumber = 25;
                tmpString = "";
                continue;
            case 25:
                str[26] = tmpString;
                tmpLineNumber = 26;
                tmpString = "";
                continue;
            case 26:
                str[27] = tmpString;
                tmpLineNumber = 27;
                tmpString = "";
                continue;
            case 27:
                str[28] = tmpString;
                tmpLineNumber = 28;
                tmpString = "";
                continue;
            case 28:
                str[29] = tmpString;
                tmpLineNumber = 29;
                tmpString = "";
                continue;
            case 29:
                str[30] = tmpString;
                tmpLineNumber = 30;
                tmpString = "";
                continue;
            case 30:
                str[31] = tmpString;
                tmpLineNumber = 31;
                tmpString = "";
                continue;
            case 31:
                str[32] = tmpString;
                tmpLineNumber = 32;
                tmpString = "";
                continue;
            case 32:
                str[33] = tmpString;
                tmpLineNumber = 33;
                tmpString = "";
                continue;
            case 33:
                str[34] = tmpString;
                tmpLineNumber = 34;
                tmpString = "";
                continue;
            case 34:
                str[35] = tmpString;
                tmpLineNumber = 35;
                tmpString = "";
                continue;
            case 35:
                str[36] = tmpString;
                tmpLineNumber = 36;
                tmpString = "";
                continue;
            case 36:
                str[37] = tmpString;
                tmpLineNumber = 37;
                tmpString = "";
                continue;
            case 37:
                str[38] = tmpString;
                tmpLineNumber = 38;
                tmpString = "";

                // The final field is assigned only on this path, which runs once when the counter
                // reaches 37.
                strings = str;
                break;
            default:
                str[0] = tmpString;
                tmpLineNumber = 0;
                tmpString = "";
                continue;
            }
            // Reached only after case 37, whose break leaves just the switch; this break then
            // leaves the loop.
            break;
        } while (true);

        // Created here, before applyOptions sets bits in it.
        enabledCategories = new BitSet(BIT_SET_SIZE);
        // Continues the same numbering from 38: case 38 + n fills categoryLabels[n], up to case 51
        // for label 13, which exits through the two breaks.
        do {
            tmpChars = xorChars(tmpString);
            tmpString = decodeString(tmpChars);
            switch (tmpLineNumber) {
            case 38:
                categoryLabels[0] = tmpString;
                tmpLineNumber = 39;
                tmpString = "";
                continue;
            case 39:
                categoryLabels[1] = tmpString;
                tmpLineNumber = 40;
                tmpString = "";
                continue;
            case 40:
                categoryLabels[2] = tmpString;
                tmpLineNumber = 41;
                tmpString = "";
                continue;
            case 41:
                categoryLabels[3] = tmpString;
                tmpLineNumber = 42;
                tmpString = "";
                continue;
            case 42:
                categoryLabels[4] = tmpString;
                tmpLineNumber = 43;
                tmpString = "";
                continue;
            case 43:
                categoryLabels[5] = tmpString;
                tmpLineNumber = 44;
                tmpString = "";
                continue;
            case 44:
                categoryLabels[6] = tmpString;
                tmpLineNumber = 45;
                tmpString = "";
                continue;
            case 45:
                categoryLabels[7] = tmpString;
                tmpLineNumber = 46;
                tmpString = "";
                continue;
            case 46:
                categoryLabels[8] = tmpString;
                tmpLineNumber = 47;
                tmpString = "";
                continue;
            case 47:
                categoryLabels[9] = tmpString;
                tmpLineNumber = 48;
                tmpString = "";
                continue;
            case 48:
                categoryLabels[10] = tmpString;
                tmpLineNumber = 49;
                tmpString = "";
                continue;
            case 49:
                categoryLabels[11] = tmpString;
                tmpLineNumber = 50;
                tmpString = "";
                continue;
            case 50:
                categoryLabels[12] = tmpString;
                tmpLineNumber = 51;
                tmpString = "";
                continue;
            case 51:
                categoryLabels[13] = tmpString;

                break;
            }
            break;
        } while (true);

        // Built before applyOptions, which may print it just before exiting.
        exitMessage = decodeString(xorChars(""));

        try {
            // The option list comes from SecurityPropertyAction run in a privileged block, so
            // permission checks stop at this class rather than reaching the code that first loads
            // it.
            debugOptions = AccessController.doPrivileged(new SecurityPropertyAction());
            // Runs after both loops because it needs strings and enabledCategories;
            // updateDescription then reflects the bits it chose.
            applyOptions();
            updateDescription();
        } catch (Exception e1) {
            System.err.println(decodeString(xorChars("")) + e1.toString());
            Krb5Debug.enabledCategories.set(KDC);
            debugOptions = null;
        }
    }
}
