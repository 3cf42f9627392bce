/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.maapi.MaapiSchemas;

/** What is known of a schema node, a module or the whole schema. */
public class NavuNodeInfo {

    private final MaapiSchemas.CSNode node;

    public NavuNodeInfo(MaapiSchemas.CSNode node) {
        this.node = node;
    }

    /** A module has no schema node of its own. */
    public NavuNodeInfo(MaapiSchemas.CSSchema module) {
        this.node = null;
    }

    /** The whole schema has no schema node of its own. */
    public NavuNodeInfo(MaapiSchemas schemas) {
        this.node = null;
    }

    /** The schema node, or null for a module or the whole schema. */
    public MaapiSchemas.CSNode getCSNode() {
        return node;
    }
}
