/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.conf;

/** The kind of change a diff iteration reports for a node. */
public enum DiffIterateOperFlag {
    MOP_CREATED,
    MOP_DELETED,
    MOP_MODIFIED,
    MOP_VALUE_SET
}
