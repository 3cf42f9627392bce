/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

/** Callback of a {@link NavuCdbConfigSubscriber}, called once per changed config node. */
public interface NavuCdbConfigDiffIterate {

    void iterate(NavuCdbSubscriptionConfigContext ctx);
}
