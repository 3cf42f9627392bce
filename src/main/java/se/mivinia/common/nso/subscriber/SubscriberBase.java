/*
 * Subscribes one namespace path in both CDB running and operational data, then in run() blocks on
 * subscription notifications, walks each notification's diff with Iter and collects a Request for
 * every changed keypath whose operation is in the configured set. The collected list goes to a
 * RequestHandler on a new thread, and CDB is synced without waiting for that thread. The handler
 * opens one MaapiChannel, does nothing when the HA mode reads "slave", and otherwise passes each
 * Request to the subclass's handleRequest. init() has to run before run(), which reads from the
 * subscription that init() creates, and run() returns once a read fails.
 */
package se.mivinia.common.nso.subscriber;

import com.tailf.cdb.Cdb;
import com.tailf.cdb.CdbDiffIterate;
import com.tailf.cdb.CdbSubscription;
import com.tailf.cdb.CdbSubscriptionSyncType;
import com.tailf.cdb.CdbSubscriptionType;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.conf.DiffIterateFlags;
import com.tailf.conf.DiffIterateOperFlag;
import com.tailf.conf.DiffIterateResultFlag;
import com.tailf.ncs.ApplicationComponent;
import com.tailf.ncs.ResourceManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.ClosedSelectorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.NcsUtil;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;

public abstract class SubscriberBase implements ApplicationComponent {

    private static Logger LOGGER = Logger.getLogger(SubscriberBase.class);
    private static final String HA_MODE_PATH = "/ncs-state/ha/mode";

    private ConfNamespace ns;
    private String path;
    private List<DiffIterateOperFlag> operations;
    private Cdb cdb = null;
    private CdbSubscription sub = null;
    private int runningPriority;
    private int operationalPriority;
    private boolean recurse;

    /**
     * Defaults: running priority 1, operational priority 2, recursion into changed subtrees on.
     */
    public SubscriberBase(ConfNamespace ns, String path, DiffIterateOperFlag... operations) {
        this(1, 2, true, ns, path, operations);
    }

    /**
     * recurse decides whether Iter descends below a changed node; with no operations given, no
     * Request is ever collected.
     */
    public SubscriberBase(int runningPriority, int operationalPriority, boolean recurse, ConfNamespace ns, String path, DiffIterateOperFlag... operations) {
        this.runningPriority = runningPriority;
        this.operationalPriority = operationalPriority;
        this.recurse = recurse;
        this.ns = ns;
        this.path = path;
        // A fixed-size list view over the varargs array; Iter only calls contains on it.
        this.operations = Arrays.asList(operations);
        // The CDB connection exists from construction, so init() can subscribe on it and finish()
        // can close its socket.
        cdb = NcsUtil.newCdb();
    }

    /**
     * Subscribes the same path in both running and operational data; a failure to subscribe is
     * thrown as a MaapiChannelException.
     */
    public void init() {
        try {
            sub = cdb.newSubscription();
            sub.subscribe(runningPriority, ns, path);
            sub.subscribe(CdbSubscriptionType.SUB_OPERATIONAL, operationalPriority, ns, path);
            sub.subscribeDone();
        } catch (Exception e) {
            throw new MaapiChannelException("Failed to subscribe", e);
        }
    }

    /**
     * Closing the CDB socket comes first and its failures are only traced, so resource
     * unregistration still runs.
     */
    public void finish() throws Exception {
        try {
            if (cdb != null)
                cdb.getSocket().close();
        } catch (Exception e) {
            LOGGER.trace("Handled exception", e);
        }
        try {
            ResourceManager.unregisterResources(this);
        } catch (IllegalAccessException iae) {
            LOGGER.error("Failed to unregister resources", iae);
        }
    }

    /**
     * Run method to be called in a new thread.
     */
    public void run() {
        while (true) {
            // Wait for data from the CDB
            int[] points;
            try {
                // Blocks until CDB reports a change and returns the ids of the subscription points
                // that fired.
                points = sub.read();
            } catch (ClosedSelectorException | SocketException e) {
                LOGGER.trace("Handled exception", e);
                return;
            } catch (Exception e) {
                // End of stream arrives wrapped as a cause and also counts as shutdown; any other
                // read failure is logged and likewise ends the loop, so no further notifications
                // are handled.
                if (e.getCause() instanceof EOFException) {
                    LOGGER.trace("Handled exception", e);
                    return;
                }
                LOGGER.error("Failed to read from Subscription", e);
                return;
            }

            // Read the data that has changed for collected kp's
            EnumSet<DiffIterateFlags> flags = EnumSet.of(DiffIterateFlags.ITER_WANT_PREV,
                    DiffIterateFlags.ITER_WANT_ANCESTOR_DELETE,
                    DiffIterateFlags.ITER_WANT_SCHEMA_ORDER);
            // One list per notification, passed as diffIterate state so Iter appends to it across
            // every fired point.
            List<Request> requests = new ArrayList<>();
            try {
                for (int item : points) {
                    sub.diffIterate(item, new Iter(), flags, requests);
                }
                // Handling runs off this thread so the sync below is not held up by handleRequest;
                // threads started for consecutive notifications are not joined, so they may
                // overlap.
                Thread t = new Thread(new RequestHandler(requests));
                t.start();
            } catch (Exception e) {
                LOGGER.error("Subscription error", e);
            } finally {
                // Sync is sent even when diffIterate fails, so CDB is never left waiting on this
                // subscriber.
                sync(CdbSubscriptionSyncType.DONE_PRIORITY);
            }
        }
    }

    /**
     * Utility function to sync the subscription, logs instead of throws.
     */
    private void sync(final CdbSubscriptionSyncType type) {
        try {
            // sub is still null if init() was never called or failed before creating it.
            if (sub != null) {
                sub.sync(type);
            }
        } catch (final ConfException | IOException e) {
            LOGGER.error("Subscription error - could not sync", e);
        }
    }

    /**
     * Called on the handler thread once per collected Request, in diff order, all sharing one
     * channel; an exception here skips only that Request.
     */
    protected abstract void handleRequest(MaapiChannel maapiChannel, Request request);

    private class Iter implements CdbDiffIterate {
        /**
         * Generic iterate implementation that will collect all paths with a subscribed operation.
         */
        @Override
        public DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op,
                                             ConfObject oldValue, ConfObject newValue,
                                             Object state) {

            // state is the requests list that run() passed to diffIterate.
            List<Request> requests = (ArrayList<Request>) state;
            if (operations.contains(op)) {
                requests.add(new Request(kp, op));
            }
            // ITER_RECURSE also visits the changed node's children, so nested changes become
            // Requests of their own; ITER_CONTINUE skips the children and moves on to siblings.
            return recurse ? DiffIterateResultFlag.ITER_RECURSE : DiffIterateResultFlag.ITER_CONTINUE;
        }
    }

    public static class Request {

        private ConfObject[] kp;
        private DiffIterateOperFlag op;

        public Request(ConfObject[] kp, DiffIterateOperFlag op) {
            this.kp = kp;
            this.op = op;
        }

        public ConfObject[] getKp() {
            // A null keypath yields an empty array, so getConfPath() and toString() still work.
            return kp != null ? kp : new ConfObject[0];
        }

        public ConfPath getConfPath() {
            return new ConfPath(getKp());
        }

        public DiffIterateOperFlag getOp() {
            return op;
        }

        @Override
        public String toString() {
            return String.format("%s %s", getConfPath(), getOp());
        }
    }

    /**
     * Processes the collected requests. Implements Runnable so that it can be started in a new thread.
     */
    private class RequestHandler implements Runnable {

        private final List<Request> requests;

        private RequestHandler(final List<Request> requests) {
            this.requests = requests;
        }

        @Override
        public void run() {
            try (MaapiChannel maapiChannel = new MaapiChannel()) {
                // The HA mode is read first through the same channel that the requests will use.
                final ConfValue haMode = maapiChannel.getElem(HA_MODE_PATH);
                if (haMode != null && haMode instanceof ConfEnumeration) {
                    final String haModeStr = ConfEnumeration.getLabelByEnum(HA_MODE_PATH, ((ConfEnumeration) haMode));
                    // On a slave node the whole notification's requests are dropped unhandled.
                    if (haModeStr.equalsIgnoreCase("slave")) {
                        LOGGER.trace("HA mode is slave. Will not trigger subscriber.");
                        return;
                    }
                }

                for (Request r : requests) {
                    LOGGER.debug("Handle request: " + r.toString());
                    // A request that fails is logged; the rest of the notification is still handled.
                    try {
                        handleRequest(maapiChannel, r);
                    } catch (Exception e) {
                        LOGGER.error("Failed to handle request: " + r, e);
                    }
                }
            } catch (MaapiChannelException e) {
                // Covers failures opening the channel or reading the HA mode; no request of this
                // notification is handled then.
                LOGGER.error("Maapi channel error", e);
            } catch (Exception e) {
                LOGGER.error("RequestHandler Exception", e);
            }
        }
    }
}
