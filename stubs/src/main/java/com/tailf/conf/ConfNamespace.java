/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

import java.util.ArrayList;
import java.util.List;

/** A namespace (YANG module) of the loaded schema; every instance is kept in one registry. */
public class ConfNamespace {

    private static final List<ConfNamespace> REGISTRY = new ArrayList<>();

    private final String prefix;
    private final String uri;
    private final int hash;

    /** Made by the schema loader, one per module; registers itself. */
    public ConfNamespace(String prefix, String uri, int hash) {
        this.prefix = prefix;
        this.uri = uri;
        this.hash = hash;
        synchronized (REGISTRY) {
            REGISTRY.add(this);
        }
    }

    /** Every registered namespace, in load order. */
    public static List<ConfNamespace> registered() {
        synchronized (REGISTRY) {
            return new ArrayList<>(REGISTRY);
        }
    }

    public static ConfNamespace findNamespaceFromPrefix(String prefix) {
        for (ConfNamespace ns : registered()) {
            if (ns.prefix.equals(prefix)) {
                return ns;
            }
        }
        return null;
    }

    public static ConfNamespace findNamespaceFromHash(long hash) {
        for (ConfNamespace ns : registered()) {
            if (ns.hash == hash) {
                return ns;
            }
        }
        return null;
    }

    public int id() {
        return hash;
    }

    public long hash() {
        return hash;
    }

    public String prefix() {
        return prefix;
    }

    public String uri() {
        return uri;
    }

    @Override
    public String toString() {
        return prefix + "(" + uri + ")";
    }
}
