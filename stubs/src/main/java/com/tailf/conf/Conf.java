/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** Keypath helpers. */
public class Conf {

    /** The text of a keypath held leaf first; a prefix is written only where the namespace changes. */
    public static String kpToString(ConfObject[] kp) {
        StringBuilder b = new StringBuilder();
        String lastPrefix = null;
        for (int i = kp.length - 1; i >= 0; i--) {
            if (kp[i] instanceof ConfTag) {
                lastPrefix = appendTag(b, (ConfTag) kp[i], lastPrefix);
            } else {
                b.append(kp[i]);
            }
        }
        return b.toString();
    }

    /** Appends a step of a keypath, with its prefix where it differs from the last; returns the prefix. */
    static String appendTag(StringBuilder b, ConfTag tag, String lastPrefix) {
        b.append('/');
        if (!tag.getPrefix().equals(lastPrefix)) {
            b.append(tag.getPrefix()).append(':');
        }
        b.append(tag.getTag());
        return tag.getPrefix();
    }
}
