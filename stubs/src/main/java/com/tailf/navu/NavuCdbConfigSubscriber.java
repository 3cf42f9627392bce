/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.cdb.Cdb;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;

/** Runs registered {@link NavuCdbConfigDiffIterate} callbacks on its own thread for config changes. */
public class NavuCdbConfigSubscriber extends NavuCdbSubscriber<NavuCdbConfigDiffIterate> {

    private NavuCdbConfigSubscriber(Cdb cdb) {
        super(cdb, false);
    }

    public static NavuCdbConfigSubscriber configSubscriber(Cdb cdb) {
        return new NavuCdbConfigSubscriber(cdb);
    }

    public void register(NavuCdbConfigDiffIterate iter, ConfPath path) {
        add(iter, path);
    }

    @Override
    boolean call(NavuCdbConfigDiffIterate callback, NavuNode node, ConfObject newValue) {
        NavuCdbSubscriptionConfigContext context = new NavuCdbSubscriptionConfigContext(node, newValue);
        callback.iterate(context);
        return context.recurse;
    }
}
