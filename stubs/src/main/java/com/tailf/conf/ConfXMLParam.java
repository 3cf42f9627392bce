/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import com.tailf.maapi.MaapiSchemas;
import com.tailf.proto.ConfEAtom;
import com.tailf.proto.ConfEObject;
import com.tailf.proto.ConfETuple;

/**
 * One element of a flat tree of params: start/stop around containers and entries, values, leafs.
 * Its tag is a name of the schema; the namespace is kept as given (hash or string).
 */
public abstract class ConfXMLParam {

    private final String ns;
    private final String tag;

    protected ConfXMLParam(int nsHash, int tagHash) {
        ConfNamespace namespace = ConfNamespace.findNamespaceFromHash(nsHash);
        this.ns = namespace == null ? Integer.toString(nsHash) : namespace.uri();
        this.tag = MaapiSchemas.tagName(tagHash);
    }

    protected ConfXMLParam(String ns, String tag) {
        this.ns = ns;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getNamespace() {
        return ns;
    }

    public ConfObject getValue() {
        return null;
    }

    /** The command of the param in its encoding: start, stop, delete or leaf. */
    protected abstract String command();

    /** A tuple of the tag and the command atom; a value param holds its value in place of the atom. */
    public ConfEObject encode() {
        ConfEObject second = getValue() == null ? new ConfEAtom(command())
                : new ConfETuple(new ConfEAtom(getValue().toString()));
        return new ConfETuple(new ConfEAtom(tag), second);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().substring(12) + "[" + tag + (getValue() == null ? "" : ":" + getValue()) + "]";
    }
}
