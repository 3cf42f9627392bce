/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

/** A node of the data tree seen through a {@link NavuContext}. */
public abstract class NavuNode {

    NavuNode() {
    }

    public String getKeyPath() {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }
}
