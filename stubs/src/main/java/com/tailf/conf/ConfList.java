/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import java.util.Arrays;

/** The values of a leaf-list. */
public class ConfList extends ConfValue {

    private final ConfValue[] elements;

    public ConfList(ConfValue[] elements) {
        this.elements = elements;
    }

    public ConfValue[] elements() {
        return elements;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (ConfValue v : elements) {
            b.append(b.length() > 1 ? " " : "").append(v);
        }
        return b.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfList && Arrays.equals(((ConfList) o).elements, elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }
}
