/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** An unsigned 32 bit value. */
public class ConfUInt32 extends ConfValue {

    private final long value;

    public ConfUInt32(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfUInt32 && ((ConfUInt32) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
