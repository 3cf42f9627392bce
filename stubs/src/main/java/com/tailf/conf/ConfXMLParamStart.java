/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** The start of a container or list entry (the entry's key values follow). */
public class ConfXMLParamStart extends ConfXMLParam {

    public ConfXMLParamStart(int ns, int tag) {
        super(ns, tag);
    }

    public ConfXMLParamStart(String ns, String tag) {
        super(ns, tag);
    }

    @Override
    protected String command() {
        return "start";
    }
}
