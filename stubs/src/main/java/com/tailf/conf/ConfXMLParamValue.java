/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A leaf and its value ({@link ConfNoExists} when it has none). */
public class ConfXMLParamValue extends ConfXMLParam {

    private ConfObject value;

    public ConfXMLParamValue(int ns, int tag, ConfObject value) {
        super(ns, tag);
        this.value = value;
    }

    public ConfXMLParamValue(String ns, String tag, ConfObject value) {
        super(ns, tag);
        this.value = value;
    }

    @Override
    public ConfObject getValue() {
        return value;
    }

    public void setValue(ConfObject value) {
        this.value = value;
    }

    @Override
    protected String command() {
        return "value";
    }
}
