/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

/** The kind of data a subscription watches (config when not given). */
public enum CdbSubscriptionType {
    /**
     * The only constant in this stub; NSO also defines SUB_RUNNING and SUB_RUNNING_TWOPHASE.
     */
    SUB_OPERATIONAL
}
