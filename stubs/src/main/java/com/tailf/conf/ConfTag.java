/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import com.tailf.maapi.MaapiSchemas;

/** A tag of a keypath: a namespace and a tag hash. */
public class ConfTag extends ConfValue {

    private final ConfNamespace ns;
    private final int tagHash;

    public ConfTag(ConfNamespace ns, int tagHash) {
        this.ns = ns;
        this.tagHash = tagHash;
    }

    public String getPrefix() {
        return ns.prefix();
    }

    public String getTag() {
        return MaapiSchemas.tagName(tagHash);
    }

    public int getTagHash() {
        return tagHash;
    }

    public ConfNamespace getNamespace() {
        return ns;
    }

    @Override
    public String toString() {
        return getPrefix() + ":" + getTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfTag && ((ConfTag) o).tagHash == tagHash && ((ConfTag) o).ns.hash() == ns.hash();
    }

    @Override
    public int hashCode() {
        return tagHash;
    }
}
