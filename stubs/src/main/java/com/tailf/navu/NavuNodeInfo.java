/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.maapi.MaapiSchemas;

/** What is known of a schema node, a module or the whole schema. */
public class NavuNodeInfo {

    private final MaapiSchemas.CSNode node;
    private final MaapiSchemas.CSSchema module;
    private final MaapiSchemas schemas;

    public NavuNodeInfo(MaapiSchemas.CSNode node) {
        this(node, null, null);
    }

    public NavuNodeInfo(MaapiSchemas.CSSchema module) {
        this(null, module, null);
    }

    public NavuNodeInfo(MaapiSchemas schemas) {
        this(null, null, schemas);
    }

    private NavuNodeInfo(MaapiSchemas.CSNode node, MaapiSchemas.CSSchema module, MaapiSchemas schemas) {
        this.node = node;
        this.module = module;
        this.schemas = schemas;
    }

    /** The schema node, or null for a module or the whole schema. */
    public MaapiSchemas.CSNode getCSNode() {
        return node;
    }
}
