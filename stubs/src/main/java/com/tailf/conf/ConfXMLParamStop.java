/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** The end of a container or list entry. */
public class ConfXMLParamStop extends ConfXMLParam {

    public ConfXMLParamStop(int ns, int tag) {
        super(ns, tag);
    }

    public ConfXMLParamStop(String ns, String tag) {
        super(ns, tag);
    }

    @Override
    protected String command() {
        return "stop";
    }
}
