/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A start param that names the entry by its instance index; read like a start. */
public class ConfXMLParamCdbStart extends ConfXMLParamStart {

    private final int instance;

    public ConfXMLParamCdbStart(int ns, int tag, int instance) {
        super(ns, tag);
        this.instance = instance;
    }

    public int getInstance() {
        return instance;
    }
}
