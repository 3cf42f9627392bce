/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.cdb.Cdb;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;

/** Runs registered {@link NavuCdbOperDiffIterate} callbacks on its own thread for operational changes. */
public class NavuCdbOperSubscriber extends NavuCdbSubscriber<NavuCdbOperDiffIterate> {

    private NavuCdbOperSubscriber(Cdb cdb) {
        super(cdb, true);
    }

    public static NavuCdbOperSubscriber operSubscriber(Cdb cdb) {
        return new NavuCdbOperSubscriber(cdb);
    }

    public void register(NavuCdbOperDiffIterate iter, ConfPath path) {
        add(iter, path);
    }

    @Override
    boolean call(NavuCdbOperDiffIterate callback, NavuNode node, ConfObject newValue) {
        NavuCdbSubscriptionOperContext context = new NavuCdbSubscriptionOperContext(node, newValue);
        callback.iterate(context);
        return context.recurse;
    }
}
