/*
 * Tests SubscriberBase against a live configuration database, with each subscriber watching one
 * list and recording only entries whose key starts with "sb-". The handler thread appends records
 * to thread-safe lists, and the test thread polls those lists with await after each commit.
 * DeviceSubscriber runs run() on a thread the test starts, after init(), and finish() stops it.
 * RecursingSubscriber is started by Host from its class alone, so its records and readiness latch
 * are static. Every test deletes what it created in a finally block, so a failed assertion leaves
 * no entries for the next run.
 */
package se.mivinia.common.nso.subscriber;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;
import static se.mivinia.common.TestSupport.commit;

import com.tailf.conf.ConfNamespace;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.DiffIterateOperFlag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import se.mivinia.common.TestSupport.Host;
import se.mivinia.common.TestSupport.LogCapture;
import se.mivinia.common.nso.channel.MaapiChannel;

/** CDB subscriber. */
class SubscriberBaseTest {

    /**
     * The key is a format argument: commit's create receives it separately, and the delete fills
     * it in with formatted.
     */
    private static final String DEVICE = "/ncs:devices/device{%s}";
    private static final String HA_MODE = "/ncs-state/ha/mode";

    /** Records the requests of this test's devices (keys "sb-") and the threads handling them. */
    static class DeviceSubscriber extends SubscriberBase {
        /**
         * Written on the handler thread and read on the test thread inside await, so it must be
         * safe to read while it is being appended to.
         */
        final List<String> handled = new CopyOnWriteArrayList<>();
        /**
         * Set on the handler thread and read on the test thread, so volatile is needed for the
         * test to see the write.
         */
        volatile Thread handler;

        DeviceSubscriber() {
            // Only MOP_CREATED and MOP_MODIFIED are asked for, so setting the address leaf reaches
            // the handler as a MOP_MODIFIED of the device entry and not as a value set.
            super(ConfNamespace.findNamespaceFromPrefix("ncs"), "/ncs:devices/device",
                    DiffIterateOperFlag.MOP_CREATED, DiffIterateOperFlag.MOP_MODIFIED);
        }

        @Override
        protected void handleRequest(MaapiChannel channel, Request request) {
            // Other devices may exist or change during the run; the "{sb-" filter keeps their
            // changes out of the asserted list.
            if (request.getConfPath().toString().contains("{sb-")) {
                handled.add(request.toString());
                handler = Thread.currentThread();
            }
        }
    }

    /** Answers every change below the test list with recursion; records created entries and values set of "sb-" entries. */
    public static class RecursingSubscriber extends SubscriberBase {
        /**
         * Static because the test never holds the instance that Host creates.
         */
        static final List<String> HANDLED = new CopyOnWriteArrayList<>();
        static final CountDownLatch SUBSCRIBED = new CountDownLatch(1);

        public RecursingSubscriber() {
            super(1, 1, true, ConfNamespace.findNamespaceFromPrefix("t"), "/t:test/item",
                    DiffIterateOperFlag.MOP_CREATED, DiffIterateOperFlag.MOP_VALUE_SET);
        }

        @Override
        public void init() {
            // The count comes after super.init(), so the test commits only once the subscription
            // exists; a commit made earlier would not be seen.
            super.init();
            SUBSCRIBED.countDown();
        }

        @Override
        protected void handleRequest(MaapiChannel channel, Request request) {
            if (request.getConfPath().toString().contains("{sb-"))
                HANDLED.add(request.toString());
        }
    }

    /** Create and modify of a device reach handleRequest with keypath and operation, a leaf's value set is left out; finish ends run. */
    @Test
    void handlesChosenOperations() throws Exception {
        DeviceSubscriber subscriber = new DeviceSubscriber();
        Thread runner = new Thread(subscriber::run, "base-subscriber");
        try {
            subscriber.init();
            runner.start();
            commit(ch -> ch.create(DEVICE, "sb-1"));
            // Each await must succeed before the next commit, which keeps the two records in
            // create-then-modify order.
            assertTrue(await(() -> subscriber.handled.size() == 1), subscriber.handled::toString);
            commit(ch -> ch.setElem("10.0.0.1", DEVICE + "/address", "sb-1"));
            assertTrue(await(() -> subscriber.handled.size() == 2), subscriber.handled::toString);
            subscriber.handler.join(5000);
            assertEquals(List.of("/ncs:devices/device{sb-1} MOP_CREATED", "/ncs:devices/device{sb-1} MOP_MODIFIED"),
                    subscriber.handled);
        } finally {
            // finish() must come before the join, or the join waits its full five seconds on a
            // runner still inside run().
            subscriber.finish();
            runner.join(5000);
            commit(ch -> ch.delete(DEVICE.formatted("sb-1")));
        }
        // Checked after the finally block, so it shows that finish() followed by the join ended
        // run().
        assertFalse(runner.isAlive());
    }

    /** Started by NcsMain.main, a created entry answered with recursion reports its leaves as values set. */
    @Test
    void recursesIntoCreatedEntry() throws Exception {
        try (Host host = new Host(RecursingSubscriber.class)) {
            assertTrue(RecursingSubscriber.SUBSCRIBED.await(5, TimeUnit.SECONDS));
            commit(ch -> {
                ch.create("/t:test/item{sb-r}");
                ch.setElem(new ConfUInt32(3), "/t:test/item{sb-r}/count");
            });
            List<String> handled = RecursingSubscriber.HANDLED;
            assertTrue(await(() -> handled.contains("/t:test/item{sb-r}/count MOP_VALUE_SET")), handled::toString);
            assertTrue(handled.contains("/t:test/item{sb-r} MOP_CREATED"), handled::toString);
        } finally {
            commit(ch -> ch.delete("/t:test/item{sb-r}"));
        }
    }

    /** With the HA mode slave the handler drops the requests. */
    @Test
    void haSlaveHandlesNothing() throws Exception {
        DeviceSubscriber subscriber = new DeviceSubscriber();
        Thread runner = new Thread(subscriber::run, "base-slave");
        try (LogCapture log = new LogCapture(Logger.getLogger(SubscriberBase.class), Level.TRACE)) {
            // Committed before init() and start(), so the mode is already slave when the device is
            // created.
            commit(ch -> ch.setElem("slave", HA_MODE));
            subscriber.init();
            runner.start();
            commit(ch -> ch.create(DEVICE, "sb-2"));
            // Nothing reaches handled in this case, so the trace log line is the only sign that
            // the request arrived and was dropped.
            assertTrue(await(() -> log.lines.stream().anyMatch(l -> l.startsWith("HA mode is slave"))), log.lines::toString);
            assertEquals(List.of(), subscriber.handled);
        } finally {
            subscriber.finish();
            runner.join(5000);
            commit(ch -> {
                ch.delete(HA_MODE);
                ch.delete(DEVICE.formatted("sb-2"));
            });
        }
    }
}
