/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

/** Callback of a {@link NavuCdbOperSubscriber}, called once per changed operational node. */
public interface NavuCdbOperDiffIterate {

    void iterate(NavuCdbSubscriptionOperContext ctx);
}
