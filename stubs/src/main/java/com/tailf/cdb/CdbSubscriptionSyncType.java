/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

/** How a subscriber tells the waiting commit that it is done with a notification. */
public enum CdbSubscriptionSyncType {
    /**
     * The only constant in this stub; NSO also defines DONE_SOCKET and DONE_TRANSACTION.
     */
    DONE_PRIORITY
}
