/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.maapi.Maapi;

/** The Maapi and transaction handle that Navu nodes read through. */
public class NavuContext {

    private final Maapi maapi;
    private final int handle;

    public NavuContext(Maapi maapi, int handle) {
        this.maapi = maapi;
        this.handle = handle;
    }

    public boolean isMaapi() {
        return true;
    }

    public Maapi getMaapi() {
        return maapi;
    }

    public int getMaapiHandle() {
        return handle;
    }

    /** No separate read-only Maapi here: always null. */
    public Maapi getReadOnlyMaapi() {
        return null;
    }

    /** No separate read-only handle here: always -1. */
    public int getMaapiReadOnlyHandle() {
        return -1;
    }
}
