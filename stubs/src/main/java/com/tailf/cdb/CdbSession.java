/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfXMLParam;

/** A read session on one database of a {@link Cdb}. */
public class CdbSession {

    CdbSession() {
    }

    public int index(ConfPath path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public ConfXMLParam[] getValues(ConfXMLParam[] params, String path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public ConfObject getCase(String choice, ConfPath path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }
}
