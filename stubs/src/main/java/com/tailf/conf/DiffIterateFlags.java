/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** Options for a diff iteration over the changes of a commit. */
public enum DiffIterateFlags {
    ITER_WANT_PREV,
    ITER_WANT_ANCESTOR_DELETE,
    ITER_WANT_SCHEMA_ORDER
}
