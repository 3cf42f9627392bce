/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.conf.ConfObject;

/** What a {@link NavuCdbOperDiffIterate} callback gets for one changed operational node. */
public class NavuCdbSubscriptionOperContext {

    NavuCdbSubscriptionOperContext() {
    }

    public NavuNode getNode() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public ConfObject getNewValue() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void iterRecurse() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }
}
