/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import java.math.BigInteger;

/** An unsigned 64 bit value. */
public class ConfUInt64 extends ConfValue {

    private final BigInteger value;

    public ConfUInt64(BigInteger value) {
        this.value = value;
    }

    public BigInteger bigIntegerValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfUInt64 && ((ConfUInt64) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
