/*
 * Exercises MaapiChannel against the running host. The tests cover when writes become visible,
 * channels attached to another channel's transaction, failing constructors, WriteTask and
 * ReadTask, and element operations addressed by ConfPath, format and arguments, and MaapiPath.
 * They also check which errors are forgiven, cursor walks and the cases of a choice. Every test
 * uses items with its own name prefix and deletes what it commits. seen opens a separate channel,
 * so it reports only committed state.
 */
package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfUInt32;
import com.tailf.dp.DpTrans;
import com.tailf.dp.DpUserInfo;
import com.tailf.maapi.MaapiCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.task.ReadTask;
import se.mivinia.common.nso.task.WriteTask;

/** Channels and transactions; element operations. */
class MaapiChannelTest {

    /**
     * The %s takes the item name, both in the channel's format-and-arguments overloads and through
     * String.formatted where a finished path is needed.
     */
    private static final String ITEM = "/t:test/item{%s}";

    /**
     * Uses a new channel on each call, so writes another channel has not committed stay invisible
     * to it.
     */
    private static boolean seen(String name) throws Exception {
        try (MaapiChannel fresh = new MaapiChannel()) {
            return fresh.exists(ITEM, name);
        }
    }

    /** A write is seen by another channel only after commit; finishTransaction drops an uncommitted one. */
    @Test
    void commitMakesWriteVisible() throws Exception {
        try (MaapiChannel writer = new MaapiChannel("admin", "secret");
                MaapiChannel reader = new MaapiChannel("oper", "secret", "cli")) {
            writer.create(ITEM, "trans-dropped");
            // Ends the transaction without commit, so the create is dropped and seen reports
            // false.
            writer.finishTransaction();
            assertFalse(seen("trans-dropped"));

            writer.create(ITEM, "trans-kept");
            assertTrue(writer.exists(ITEM, "trans-kept"));
            // The reader's own transaction does not see the writer's uncommitted create.
            assertFalse(reader.exists(ITEM, "trans-kept"));
            writer.commit();
            assertFalse(writer.isWriteTransactionStarted());
            // Ends the reader's earlier read transaction so that the next exists reads the state
            // after the commit.
            reader.finishTransaction();
            assertTrue(reader.exists(ITEM, "trans-kept"));
            writer.delete(ITEM.formatted("trans-kept"));
            writer.commit();
            // Closed by hand so the socket can be checked; try-with-resources then closes the
            // writer a second time.
            writer.close();
            assertTrue(writer.getMaapi().getSocket().isClosed());
        }
        assertFalse(seen("trans-kept"));
    }

    /** Every channel attached to the owner's transaction reads and writes it, refuses commit, and leaves it open on close. */
    @Test
    void attachedChannelsShareTheOwnersTransaction() throws Exception {
        try (MaapiChannel owner = new MaapiChannel()) {
            owner.create(ITEM, "trans-owner");
            // The owner's transaction handle is handed to five constructor forms below, one of
            // them also taking the owner's Maapi.
            int th = owner.getTransactionId();
            DpUserInfo user = new DpUserInfo(7);
            MaapiChannel[] attached = {new MaapiChannel(th), new MaapiChannel(th, 7), new MaapiChannel(new DpTrans(th, user)),
                    new MaapiChannel(owner), new MaapiChannel(owner.getMaapi(), th)};
            for (int i = 0; i < attached.length; i++) {
                try (MaapiChannel channel = attached[i]) {
                    assertTrue(channel.isExternalTransaction());
                    assertTrue(channel.exists(ITEM, "trans-owner"));
                    channel.create(ITEM, "trans-att" + i);
                    // Commit is refused on each attached channel because the transaction belongs
                    // to the owner.
                    assertThrows(MaapiChannelException.class, channel::commit);
                }
            }
            // Closing all five attached channels leaves the owner's socket open.
            assertFalse(owner.getMaapi().getSocket().isClosed());
            // The attached writes are still uncommitted, so the separate channel inside seen
            // misses them.
            assertFalse(seen("trans-att0"));
            // One commit by the owner makes the owner's create and all five attached creates
            // visible, as the loop below checks.
            owner.commit();
        }
        try (MaapiChannel check = new MaapiChannel()) {
            for (String name : new String[]{"trans-owner", "trans-att0", "trans-att1", "trans-att2", "trans-att3", "trans-att4"}) {
                assertTrue(check.exists(ITEM, name), name);
                check.delete(ITEM.formatted(name));
            }
            check.commit();
        }
    }

    /** A failed attach (stale handle) or a user session that cannot be set throws, and no channel works on. */
    @Test
    void failedAttachThrows() {
        // A handle number with no open transaction, so attaching fails.
        int stale = Integer.MAX_VALUE;
        assertThrows(MaapiChannelException.class, () -> new MaapiChannel(stale));
        assertThrows(MaapiChannelException.class, () -> new MaapiChannel(stale, 7));
        assertThrows(MaapiChannelException.class, () -> new MaapiChannel(new DpTrans(stale, new DpUserInfo(7))));
        // Handle -1 asks for a new transaction, so here it is the user session for id 0 that is
        // expected to fail.
        assertThrows(MaapiChannelException.class, () -> new MaapiChannel(new DpTrans(-1, new DpUserInfo(0))));
    }

    /** A DpTrans without a transaction starts its own in the caller's user session, which commits. */
    @Test
    void dpTransWithoutHandleOwnsItsTransaction() throws Exception {
        // With handle -1 the channel opens its own transaction in the session of user 7, so it
        // owns it and may commit.
        try (MaapiChannel channel = new MaapiChannel(new DpTrans(-1, new DpUserInfo(7)))) {
            assertFalse(channel.isExternalTransaction());
            assertTrue(channel.isReadTransactionStarted());
            channel.create(ITEM, "trans-dp");
            channel.commit();
        }
        assertTrue(seen("trans-dp"));
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.delete(ITEM.formatted("trans-dp"));
            channel.commit();
        }
    }

    /**
     * Creates its item, then throws when fail is set, to show whether the create survives a
     * failing write.
     */
    static class CreateTask extends WriteTask<String> {
        final String name;
        final boolean fail;

        CreateTask(String name, boolean fail) {
            this.name = name;
            this.fail = fail;
        }

        @Override
        public String write(MaapiChannel channel) {
            channel.create(ITEM, name);
            if (fail) {
                throw new IllegalStateException("refused");
            }
            return name;
        }
    }

    /** Tasks subclassed outside their package: a WriteTask commits only when write returns, a ReadTask reads. */
    @Test
    void tasksCommitOnlyOnSuccess() throws Exception {
        assertEquals("trans-task", new CreateTask("trans-task", false).call());
        // The exception reaches the caller and the create is not committed, which the read below
        // confirms with false.
        assertThrows(IllegalStateException.class, () -> new CreateTask("trans-failed", true).call());
        ReadTask<List<Boolean>> read = new ReadTask<>() {
            @Override
            public List<Boolean> read(MaapiChannel channel) {
                return List.of(channel.exists(ITEM, "trans-task"), channel.exists(ITEM, "trans-failed"));
            }
        };
        assertEquals(List.of(true, false), read.call());
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.delete(ITEM.formatted("trans-task"));
            channel.commit();
        }
    }

    /** Values come back as written by ConfPath, fmt+args and MaapiPath; existing create, missing delete and missing leaf are no errors. */
    @Test
    void elementOperations() throws Exception {
        // The same entry addressed three ways, used interchangeably below.
        ConfPath entry = new ConfPath("/t:test/item{elem-a}");
        MaapiPath item = MaapiPath.goAs("t", "test").go("item").elem("elem-a");
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create(entry);
            // Creating the entry again, in all three forms and by sharedCreate, is no error.
            channel.create(ITEM, "elem-a");
            channel.create(item);
            channel.sharedCreate(item);
            channel.setElem(new ConfUInt32(5), ITEM + "/count", "elem-a");
            // The string is converted through the schema to the enumeration value that is read
            // back below.
            channel.setElem("blue", item.go("color"));
            channel.sharedSetElem(new ConfBuf("elem-a"), new ConfPath("/t:test/item{elem-a}/peer"));
            assertEquals(new ConfUInt32(5), channel.getElem(new ConfPath("/t:test/item{elem-a}/count")));
            assertEquals(new ConfEnumeration(3), channel.getElem(ITEM + "/color", "elem-a"));
            assertEquals(new ConfBuf("elem-a"), channel.getElem(item.go("peer")));
            // A leaf never set gives null, and so does a leaf below an entry that does not exist.
            assertNull(channel.getElem(item.go("big")));
            assertNull(channel.getElem(ITEM + "/count", "elem-missing"));
            assertTrue(channel.exists(entry) && channel.exists(item));

            channel.delete(item.go("color"));
            // Deleting the already deleted leaf, and later the already deleted entry, is no error.
            channel.delete(item.go("color"));
            assertFalse(channel.exists(ITEM + "/color", "elem-a"));
            channel.delete(entry);
            channel.delete(entry);
            channel.delete(ITEM.formatted("elem-a"));
            assertFalse(channel.exists(item));
        }
    }

    /** Only "already exists" and "no such element" are forgiven: other failures of create, delete, getElem and newCursor throw. */
    @Test
    void otherElementErrorsThrow() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create(ITEM, "elem-err");
            // count is a leaf, so creating it is a different error, which is not forgiven.
            assertThrows(MaapiChannelException.class, () -> channel.create(ITEM + "/count", "elem-err"));
            assertThrows(MaapiChannelException.class, () -> channel.delete("/t:test/item{elem-err}/nothing"));
            // The path names a list entry, not a leaf, so getElem fails.
            assertThrows(MaapiChannelException.class, () -> channel.getElem(ITEM, "elem-err"));
            // A cursor needs a list path; an entry path fails.
            assertThrows(MaapiChannelException.class, () -> channel.newCursor(ITEM, "elem-err"));
        }
    }

    /** A cursor walks the keys of a list until getNext returns null. */
    @Test
    void cursorWalksKeys() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            for (String name : new String[]{"j3c-a", "j3c-b", "j3c-c"}) {
                channel.create(ITEM, name);
            }
            MaapiCursor cursor = channel.newCursor(MaapiPath.goAs("t", "test").go("item"));
            List<ConfKey> keys = new ArrayList<>();
            // getNext returns null after the last key, which ends the loop.
            for (ConfKey key = channel.getNext(cursor); key != null; key = channel.getNext(cursor)) {
                if (key.toString().startsWith("{j3c-")) {
                    keys.add(key);
                }
            }
            // The keys come in creation order; items of other tests are filtered out by the
            // prefix.
            assertEquals(List.of("{j3c-a}", "{j3c-b}", "{j3c-c}"), keys.stream().map(ConfKey::toString).toList());
        }
    }

    /** getCase names the case holding data, and null when no case does. */
    @Test
    void caseOfAChoice() throws Exception {
        MaapiPath item = MaapiPath.goAs("t", "test").go("item").elem("elem-case");
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create(item);
            // With no leaf of either case set, no case is reported.
            assertNull(channel.getCase(item, "transport"));
            channel.setElem(new ConfUInt32(80), item.go("tcp-port"));
            assertEquals("tcp", channel.getCase(item, "transport").getTag());
            // tcp-port is removed before the udp case is filled, so data sits in only one case;
            // udp-port lies inside the udp container.
            channel.delete(item.go("tcp-port"));
            channel.setElem(new ConfUInt32(53), item.go("udp").go("udp-port"));
            assertEquals("udp", channel.getCase(item, "transport").getTag());
        }
    }
}
