/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.navu;

import com.tailf.cdb.Cdb;
import com.tailf.cdb.CdbSubscription;
import com.tailf.cdb.CdbSubscriptionSyncType;
import com.tailf.cdb.CdbSubscriptionType;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.DiffIterateFlags;
import com.tailf.conf.DiffIterateOperFlag;
import com.tailf.conf.DiffIterateResultFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The common part of the Navu subscribers: one CDB subscription per registered path, read on
 * its own thread, each changed node handed to the path's callback.
 */
abstract class NavuCdbSubscriber<C> {

    private static final Logger LOGGER = Logger.getLogger(NavuCdbSubscriber.class);

    private final Cdb cdb;
    private final boolean oper;
    private final List<ConfPath> paths = new ArrayList<>();
    private final List<C> callbacks = new ArrayList<>();
    private volatile boolean running;
    private Thread thread;

    NavuCdbSubscriber(Cdb cdb, boolean oper) {
        this.cdb = cdb;
        this.oper = oper;
    }

    void add(C callback, ConfPath path) {
        callbacks.add(callback);
        paths.add(path);
    }

    /** Calls the callback for one changed node; true when it asked for the nodes below. */
    abstract boolean call(C callback, NavuNode node, ConfObject newValue);

    public boolean subscriberStart() {
        try {
            CdbSubscription sub = cdb.newSubscription();
            for (ConfPath path : paths) {
                if (oper) {
                    sub.subscribe(CdbSubscriptionType.SUB_OPERATIONAL, 1, null, path.toString());
                } else {
                    sub.subscribe(1, null, path.toString());
                }
            }
            sub.subscribeDone();
            running = true;
            thread = new Thread(() -> loop(sub), getClass().getSimpleName());
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (Exception e) {
            LOGGER.error("Unable to start subscriber", e);
            return false;
        }
    }

    private void loop(CdbSubscription sub) {
        try {
            while (running) {
                for (int point : sub.read()) {
                    C callback = callbacks.get(point);
                    sub.diffIterate(point, (kp, op, oldValue, newValue, state) -> {
                        List<ConfObject> path = new ArrayList<>();
                        for (int i = kp.length - 1; i >= 0; i--) {
                            path.add(kp[i]);
                        }
                        NavuNode node = op == DiffIterateOperFlag.MOP_VALUE_SET && !(kp[0] instanceof ConfKey)
                                ? new NavuLeaf(null, path, null) : new NavuContainer(null, path, null, null);
                        return call(callback, node, newValue) ? DiffIterateResultFlag.ITER_RECURSE
                                : DiffIterateResultFlag.ITER_CONTINUE;
                    }, EnumSet.of(DiffIterateFlags.ITER_WANT_PREV), null);
                }
                sub.sync(CdbSubscriptionSyncType.DONE_PRIORITY);
            }
        } catch (Exception e) {
            LOGGER.debug("Subscriber ended", e);
        } finally {
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void subscriberStop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void awaitStopped() throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }
}
