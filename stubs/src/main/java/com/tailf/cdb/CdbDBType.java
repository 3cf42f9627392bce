/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

/** The database a {@link CdbSession} reads. */
public enum CdbDBType {
    /**
     * NSO also has CDB_RUNNING, CDB_STARTUP, CDB_OPERATIONAL.
     */
    CDB_PRE_COMMIT_RUNNING
}
