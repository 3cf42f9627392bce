/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

/** A position in a list, walked entry by entry with {@code Maapi.getNext}. */
public class MaapiCursor {

    MaapiCursor() {
    }

    public Object getPath() {
        throw new UnsupportedOperationException("stand-in: filled by issue 3");
    }
}
