/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import java.util.Arrays;

/** The key values of a list entry; its text is {@code {a b}}, a value with a space double-quoted. */
public class ConfKey implements ConfObject {

    private final ConfObject[] elements;

    public ConfKey(ConfObject[] elements) {
        this.elements = elements;
    }

    public ConfObject[] elements() {
        return elements;
    }

    public int length() {
        return elements.length;
    }

    /** Quotes a key value for keypath text when it holds a space, brace or quote, or is empty. */
    public static String quote(String value) {
        if (!value.isEmpty() && value.chars().noneMatch(c -> Character.isWhitespace(c) || c == '{' || c == '}' || c == '"' || c == '\\')) {
            return value;
        }
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                b.append(' ');
            }
            b.append(quote(String.valueOf(elements[i])));
        }
        return b.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfKey && Arrays.equals(((ConfKey) o).elements, elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }
}
