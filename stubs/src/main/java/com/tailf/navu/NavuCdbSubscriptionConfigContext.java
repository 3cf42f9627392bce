/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfObject;

/** What a {@link NavuCdbConfigDiffIterate} callback gets for one changed config node. */
public class NavuCdbSubscriptionConfigContext {

    private final NavuNode node;
    private final ConfObject newValue;
    boolean recurse;

    NavuCdbSubscriptionConfigContext(NavuNode node, ConfObject newValue) {
        this.node = node;
        this.newValue = newValue;
    }

    /** The changed node; its keypath is the canonical keypath of the change. */
    public NavuNode getNode() {
        return node;
    }

    public ConfObject getNewValue() {
        return newValue;
    }

    /** Asks for the changes below this node too. */
    public void iterRecurse() {
        recurse = true;
    }
}
