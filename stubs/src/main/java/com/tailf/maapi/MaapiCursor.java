/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfPath;

import java.util.List;

/** A position in a list, walked entry by entry with {@code Maapi.getNext}. */
public class MaapiCursor {

    private final ConfPath path;
    private final List<ConfKey> keys;
    private int next;

    MaapiCursor(ConfPath path, List<ConfKey> keys) {
        this.path = path;
        this.keys = keys;
    }

    public Object getPath() {
        return path;
    }

    /** The next entry's key, or null past the last. */
    ConfKey next() {
        return next < keys.size() ? keys.get(next++) : null;
    }
}
