/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** Marks a value that does not exist. */
public class ConfNoExists extends ConfValue {

    @Override
    public String toString() {
        return "NOEXISTS";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfNoExists;
    }

    @Override
    public int hashCode() {
        return 7;
    }
}
