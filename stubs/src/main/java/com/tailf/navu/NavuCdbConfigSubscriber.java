/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.cdb.Cdb;
import com.tailf.conf.ConfPath;

/** Runs registered {@link NavuCdbConfigDiffIterate} callbacks on its own thread for config changes. */
public class NavuCdbConfigSubscriber {

    private NavuCdbConfigSubscriber() {
    }

    public static NavuCdbConfigSubscriber configSubscriber(Cdb cdb) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void register(NavuCdbConfigDiffIterate iter, ConfPath path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public boolean subscriberStart() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void subscriberStop() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void awaitStopped() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }
}
