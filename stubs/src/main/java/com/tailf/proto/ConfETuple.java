/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.proto;

/** A fixed-size sequence of terms of the wire encoding. */
public class ConfETuple extends ConfEObject {

    private final ConfEObject[] elements;

    public ConfETuple(ConfEObject... elements) {
        this.elements = elements.clone();
    }

    public ConfEObject elementAt(int i) {
        return elements[i];
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < elements.length; i++) {
            b.append(i > 0 ? "," : "").append(elements[i]);
        }
        return b.append('}').toString();
    }
}
