/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** A string value. */
public class ConfBuf extends ConfValue {

    private final String value;

    public ConfBuf(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfBuf && ((ConfBuf) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
