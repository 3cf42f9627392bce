package se.mivinia.common.nso.subscriber;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;
import static se.mivinia.common.TestSupport.commit;

import com.tailf.conf.ConfNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** Modification subscriber. */
class AbstractSubscriberTest {

    private static final String ITEM = "/t:test/item{%s}";

    /** Records the requests of this test's items (keys "as-") and the threads handling them. */
    static class ItemSubscriber extends AbstractSubscriber {
        /**
         * A copy-on-write list, because handleRequest and take run on different threads.
         */
        final List<String> handled = new CopyOnWriteArrayList<>();
        volatile Thread handler;

        ItemSubscriber() {
            // The namespace is looked up by prefix "t", and the subscription is on the item list.
            super(ConfNamespace.findNamespaceFromPrefix("t"), "/t:test/item");
        }

        @Override
        protected void handleRequest(MaapiChannel channel, Request request) {
            // Other tests also change /t:test/item, so only keys starting "as-" are recorded.
            if (request.getConfPath().toString().contains("{as-")) {
                handled.add(request.getOp() + " " + request.getConfPath() + " NV " + request.getNewValue()
                        + " OV " + request.getOldValue());
                handler = Thread.currentThread();
            }
        }

        /** Waits for the requests of one commit and takes them. */
        Set<String> take(int count) throws InterruptedException {
            // Waits for the count, then up to 5 s for the thread that handled the requests, so
            // nothing from this commit is added after the clear.
            await(() -> handled.size() >= count);
            if (handler != null)
                handler.join(5000);
            List<String> taken = new ArrayList<>(handled);
            handled.clear();
            // Asserted after copying, so extra requests fail with the list shown.
            assertEquals(count, taken.size(), taken::toString);
            // Compared as a set: the order of the requests within a commit is not checked.
            return Set.copyOf(taken);
        }
    }

    /** Open host connections: the stand-in host serves each on a thread of this name. */
    private static long connections() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ncs-session")).count();
    }

    /** Create, modify and delete of an entry give its leaves with new and old values, and leave no connection open; finish ends run. */
    @Test
    void reportsNewAndOldValues() throws Exception {
        ItemSubscriber subscriber = new ItemSubscriber();
        Thread runner = new Thread(subscriber::run, "changes-subscriber");
        String item = "/t:test/item{as-1}";
        try {
            subscriber.init();
            runner.start();
            // Create plus count gives two requests: the name key leaf and count.
            commit(ch -> {
                ch.create(ITEM, "as-1");
                ch.setElem("3", ITEM + "/count", "as-1");
            });
            assertEquals(Set.of("MOP_CREATED " + item + "/name NV as-1 OV null", "MOP_CREATED " + item + "/count NV 3 OV null"),
                    subscriber.take(2));
            Thread.sleep(100); // the host ends a closed connection's thread soon after the close
            // Baseline taken after the first commit's connections ended; the later commits must
            // not leave more than this.
            long open = connections();
            commit(ch -> ch.setElem("4", ITEM + "/count", "as-1"));
            // A modify also reports the name key leaf, with equal new and old values.
            assertEquals(Set.of("MOP_MODIFIED " + item + "/name NV as-1 OV as-1", "MOP_MODIFIED " + item + "/count NV 4 OV 3"),
                    subscriber.take(2));
            commit(ch -> ch.delete(item));
            assertEquals(Set.of("MOP_DELETED " + item + "/name NV null OV as-1", "MOP_DELETED " + item + "/count NV null OV 4"),
                    subscriber.take(2));
            assertTrue(await(() -> connections() <= open), () -> connections() + " connections, " + open + " before");
        } finally {
            subscriber.finish();
            runner.join(5000);
            // Runs even when a step above failed, so the entry does not remain.
            commit(ch -> ch.delete(item));
        }
        assertFalse(runner.isAlive());
    }

    /** With setReadDeletedListEntries(false) a deleted entry gives only its keys. */
    @Test
    void deletedEntryKeysOnly() throws Exception {
        String item = "/t:test/item{as-2}";
        commit(ch -> {
            ch.create(ITEM, "as-2");
            ch.setElem("5", ITEM + "/count", "as-2");
        });
        ItemSubscriber subscriber = new ItemSubscriber();
        // Set before init and run. The deleted entry is then not read, so count is not reported.
        subscriber.setReadDeletedListEntries(false);
        Thread runner = new Thread(subscriber::run, "changes-keys");
        try {
            subscriber.init();
            runner.start();
            commit(ch -> ch.delete(item));
            // Only the name key leaf is reported, with no new value.
            assertEquals(Set.of("MOP_DELETED " + item + "/name NV null OV as-2"), subscriber.take(1));
        } finally {
            subscriber.finish();
            runner.join(5000);
            commit(ch -> ch.delete(item));
        }
    }
}
