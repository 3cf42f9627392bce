/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

/** Options for {@link CdbSubscription#getModifications}. */
public enum CdbGetModificationFlag {
    CDB_GET_MODS_INCLUDE_LISTS
}
