/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.proto;

/** A named constant of the wire encoding, such as {@code start} or {@code stop}. */
public class ConfEAtom extends ConfEObject {

    private final String atom;

    public ConfEAtom(String atom) {
        if (atom == null) {
            throw new NullPointerException("atom");
        }
        this.atom = atom;
    }

    @Override
    public String toString() {
        return atom;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfEAtom && ((ConfEAtom) o).atom.equals(atom);
    }

    @Override
    public int hashCode() {
        return atom.hashCode();
    }
}
