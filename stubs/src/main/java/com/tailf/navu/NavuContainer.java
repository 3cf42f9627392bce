/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfXMLParam;

/** A container, list entry, module or the root of the data tree, read through a {@link NavuContext}. */
public class NavuContainer extends NavuNode {

    private final NavuContext context;

    public NavuContainer(NavuContext context) {
        this.context = context;
    }

    public NavuContainer container(Integer tagHash) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public NavuContainer container(String name) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public NavuList list(int tagHash) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public NavuLeaf leaf(String name) {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public boolean exists() {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public String getName() {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public ConfXMLParam[] getValues(ConfXMLParam[] params) throws NavuException {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }

    public NavuNode getNavuNode(ConfPath path) throws ConfException {
        throw new UnsupportedOperationException("stand-in: filled by issue 5");
    }
}
