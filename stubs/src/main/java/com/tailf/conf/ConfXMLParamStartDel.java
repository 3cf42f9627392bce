/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** The start of a list entry to delete (its key values follow). */
public class ConfXMLParamStartDel extends ConfXMLParam {

    public ConfXMLParamStartDel(int ns, int tag) {
        super(ns, tag);
    }

    @Override
    protected String command() {
        return "delete";
    }
}
