/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A leaf to read, or an empty leaf to set. */
public class ConfXMLParamLeaf extends ConfXMLParam {

    public ConfXMLParamLeaf(int ns, int tag) {
        super(ns, tag);
    }

    public ConfXMLParamLeaf(String ns, String tag) {
        super(ns, tag);
    }

    @Override
    protected String command() {
        return "leaf";
    }
}
