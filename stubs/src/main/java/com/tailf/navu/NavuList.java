/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfKey;

/** A list of the data tree; elem(..) gives an entry, or null when there is none. */
public class NavuList {

    NavuList() {
    }

    public NavuContainer elem(ConfKey key) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public NavuContainer elem(String key) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }
}
