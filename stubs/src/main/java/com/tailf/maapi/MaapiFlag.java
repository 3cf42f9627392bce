/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.maapi;

/** Flags that tune how a Maapi transaction reads data. */
public enum MaapiFlag {
    CONFIG_ONLY,
    HINT_BULK
}
