/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

/** A leaf of the data tree, reached with {@link NavuContainer#leaf(String)}. */
public class NavuLeaf {

    NavuLeaf() {
    }

    public boolean exists() {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public String valueAsString() {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }
}
