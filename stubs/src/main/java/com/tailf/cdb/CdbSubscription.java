/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.cdb;

import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.DiffIterateFlags;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/** Subscriptions to changes below paths; read() waits for a commit that touches them. */
public class CdbSubscription {

    CdbSubscription() {
    }

    public void subscribe(int priority, ConfNamespace ns, String path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void subscribe(CdbSubscriptionType type, int priority, ConfNamespace ns, String path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void subscribeDone() {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public int[] read() throws IOException {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void diffIterate(int point, CdbDiffIterate iter, EnumSet<DiffIterateFlags> flags, Object state) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public void sync(CdbSubscriptionSyncType type) throws ConfException, IOException {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }

    public List<ConfXMLParam> getModifications(int point, CdbGetModificationFlag flag, String path) {
        throw new UnsupportedOperationException("stand-in: filled by issue 7");
    }
}
