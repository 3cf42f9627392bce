/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfObject;
import com.tailf.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.List;

/** A leaf of the data tree, reached with {@link NavuContainer#leaf(String)}. */
public class NavuLeaf extends NavuNode {

    NavuLeaf(NavuContext context, List<ConfObject> path, MaapiSchemas.CSNode node) {
        super(context, path, node);
    }

    public boolean exists() throws NavuException {
        return stored();
    }

    /** The leaf's value as its schema string, or null when it has none. */
    public String valueAsString() throws NavuException {
        try {
            if (!stored() && node.getDefval() == null) {
                return null;
            }
            return String.valueOf(context.getMaapi().getElem(context.getMaapiHandle(), confPath()));
        } catch (IOException | ConfException e) {
            throw new NavuException("Unable to read " + getKeyPath(), e);
        }
    }
}
