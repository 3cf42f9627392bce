/*
 * Exercises MaapiWriter against the configuration store through MaapiChannel. Each test builds a
 * tree of pending changes by chaining goAs, go, elem, all, set, setEnum, del and delLeaf. It then
 * flushes the tree with write, write(channel) or sharedWrite and reads the result back through a
 * channel. Each test uses its own item keys so tests don't see each other's entries. Tests that
 * commit delete their entries afterwards, through remove or directly.
 */
package se.mivinia.common.nso.path;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfUInt64;
import com.tailf.conf.ConfValue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** Write trees. */
class MaapiWriterTest {

    /**
     * Keypath of one item entry with the key at {%s}. It is filled either through formatted or by
     * passing the key as a trailing argument to getElem and exists. For example, ITEM + "/count"
     * with "writer-a" addresses /t:test/item{writer-a}/count.
     */
    private static final String ITEM = "/t:test/item{%s}";

    /**
     * Starts at /t:test under prefix t, steps into the item list and selects the entry with this
     * key. Each call yields a new tree rooted at that one entry.
     */
    private static MaapiWriter item(String name) {
        return MaapiWriter.goAs("t", "test").go("item").elem(name);
    }

    /**
     * Cleanup for tests that committed: deletes the named entries in one channel.
     */
    private static void remove(String... names) throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            for (String name : names) {
                channel.delete(ITEM.formatted(name));
            }
            // All deletes go out in a single commit.
            channel.commit();
        }
    }

    /** set by ConfValue, by String parsed by the schema type and with a prefix, setEnum and an empty leaf, then write() commits. */
    @Test
    void writeCommitsTree() throws Exception {
        MaapiWriter item = item("writer-a");
        // The chained set calls all act on writer-a. "big" is given as a String yet read back as a
        // ConfUInt64, so the string is parsed by the leaf's schema type. A null ConfValue makes
        // flag an empty leaf, which is checked with exists rather than getElem.
        item.set("count", new ConfUInt32(5)).set("big", "12345678901234").setEnum("color", "blue").set("flag", (ConfValue) null);
        // The three-argument set names the leaf's prefix explicitly, here the same t namespace.
        item.set("t", "tcp-port", new ConfUInt32(8080));
        // go steps into the options container below the entry; "1400" comes back as a ConfUInt32.
        item.go("options").set("mtu", "1400");
        // write with no channel commits the tree, so the new channel below sees it.
        item.write();
        try (MaapiChannel channel = new MaapiChannel()) {
            assertEquals(new ConfUInt32(5), channel.getElem(ITEM + "/count", "writer-a"));
            assertEquals(new ConfUInt64(new BigInteger("12345678901234")), channel.getElem(ITEM + "/big", "writer-a"));
            // blue is stored as ordinal 3, the same mapping SchemaUtilTest asserts.
            assertEquals(new ConfEnumeration(3), channel.getElem(ITEM + "/color", "writer-a"));
            assertTrue(channel.exists(ITEM + "/flag", "writer-a"));
            assertEquals(new ConfUInt32(8080), channel.getElem(ITEM + "/tcp-port", "writer-a"));
            assertEquals(new ConfUInt32(1400), channel.getElem(ITEM + "/options/mtu", "writer-a"));
        }
        // An unknown leaf name is refused with IllegalArgumentException at set time, before any
        // write.
        assertThrows(IllegalArgumentException.class, () -> item("writer-a").set("nothing", "1"));
        // set on the list itself, with no entry chosen by elem, gives IllegalStateException.
        assertThrows(IllegalStateException.class, () -> MaapiWriter.goAs("t", "test").go("item").set("count", "1"));
        remove("writer-a");
    }

    /** delLeaf, del of an entry and of a presence container remove only what they name. */
    @Test
    void deletes() throws Exception {
        // Seeds writer-b with count 1, color red and options/mtu 1500.
        MaapiWriter seed = item("writer-b").set("count", "1").setEnum("color", "red");
        seed.go("options").set("mtu", "1500");
        // getParent of the entry is the item list, so elem adds writer-c to the same tree and one
        // write commits both entries.
        seed.getParent().elem("writer-c").set("count", "2");
        seed.write();

        // A second tree removes only writer-b's count leaf; its color must survive.
        MaapiWriter change = item("writer-b").delLeaf("count");
        // del on the options presence container removes it together with its mtu, but leaves the
        // entry.
        change.go("options").del();
        // del on an entry removes the whole entry.
        change.getParent().elem("writer-c").del();
        change.write();
        try (MaapiChannel channel = new MaapiChannel()) {
            assertNull(channel.getElem(ITEM + "/count", "writer-b"));
            // red is ordinal 1, so the untouched color is still there.
            assertEquals(new ConfEnumeration(1), channel.getElem(ITEM + "/color", "writer-b"));
            assertFalse(channel.exists(ITEM + "/options", "writer-b"));
            assertFalse(channel.exists(ITEM, "writer-c"));
        }
        // writer-c is already gone, so only writer-b is left to remove.
        remove("writer-b");
    }

    /** delLeaf of an empty leaf deletes it. */
    @Test
    void delLeafDeletesEmptyLeaf() throws Exception {
        // Creates flag as an empty leaf; the next tree removes it with delLeaf even though it has
        // no value.
        item("writer-k").set("flag", (ConfValue) null).write();
        item("writer-k").delLeaf("flag").write();
        try (MaapiChannel channel = new MaapiChannel()) {
            assertTrue(channel.exists(ITEM, "writer-k"));
            assertFalse(channel.exists(ITEM + "/flag", "writer-k"));
        }
        remove("writer-k");
    }

    /** all() takes String and enum values, also below its entries, on every existing entry (not committed). */
    @Test
    void allTakesStringAndEnum() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            // The write transaction is never committed, so these entries and changes stay inside
            // this channel.
            channel.startWriteTransaction();
            // Creates writer-h with count 1 and an empty writer-i; write(channel) does not commit.
            item("writer-h").set("count", "1").getParent().elem("writer-i").write(channel);
            // The tests whose all() must reach entries written earlier in the same uncommitted
            // transaction use goAs(true, ...).
            MaapiWriter all = MaapiWriter.goAs(true, "t", "test").go("item").all();
            // Below all(), Strings and enum names are converted for each entry, and go("options")
            // creates options under each entry.
            all.set("count", "7").setEnum("color", "red").go("options").set("mtu", "1400");
            all.write(channel);
            // Both entries end with the same values, whether or not they had a count before.
            for (String name : new String[] { "writer-h", "writer-i" }) {
                assertEquals(new ConfUInt32(7), channel.getElem(ITEM + "/count", name));
                assertEquals(new ConfEnumeration(1), channel.getElem(ITEM + "/color", name));
                assertEquals(new ConfUInt32(1400), channel.getElem(ITEM + "/options/mtu", name));
            }
        }
    }

    /** Beside all(), an entry added by elem() has its own nested all() expanded too. */
    @Test
    void allBesideEntryWithNestedAll() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.startWriteTransaction();
            // Seeds writer-p with two port entries, keys 1 and 2.
            MaapiWriter seed = item("writer-p");
            seed.go("port").elem("1");
            seed.go("port").elem("2");
            seed.write(channel);
            MaapiWriter items = MaapiWriter.goAs(true, "t", "test").go("item");
            // all() sets count on every existing item entry, writer-p included.
            items.all().set("count", "7");
            // Next to the outer all(), elem names writer-p, whose nested port all().del() must
            // also expand in the same write.
            items.elem("writer-p").go("port").all().del();
            items.write(channel);
            assertEquals(new ConfUInt32(7), channel.getElem(ITEM + "/count", "writer-p"));
            // An empty key list shows that both ports were deleted.
            assertEquals(List.of(), channel.getListKeys(ITEM.formatted("writer-p") + "/port"));
        }
    }

    /** all().set sets every entry; all().del() with a new entry of an existing key deletes first, then creates. */
    @Test
    void allEntries() throws Exception {
        // mode is a second list under t:test; fast and slow are committed with weights 5 and 6.
        MaapiWriter seed = MaapiWriter.goAs("t", "test").go("mode");
        seed.elem("fast").set("weight", "5");
        seed.elem("slow").set("weight", "6");
        seed.write();

        // A ConfUInt32 given through all().set overwrites weight on both committed entries.
        MaapiWriter.goAs("t", "test").go("mode").all().set("weight", new ConfUInt32(7)).write();
        try (MaapiChannel channel = new MaapiChannel()) {
            assertEquals(new ConfUInt32(7), channel.getElem("/t:test/mode{fast}/weight"));
            assertEquals(new ConfUInt32(7), channel.getElem("/t:test/mode{slow}/weight"));
        }

        MaapiWriter modes = MaapiWriter.goAs("t", "test").go("mode");
        // all().del() and a new fast entry sit in one tree. The deletes run first and the create
        // follows, so only fast remains, with weight 1.
        modes.all().del();
        modes.elem("fast").set("weight", "1");
        modes.write();
        try (MaapiChannel channel = new MaapiChannel()) {
            // The key objects print as the braced key, hence "{fast}".
            assertEquals(List.of("{fast}"), channel.getListKeys("/t:test/mode").stream().map(Object::toString).toList());
            assertEquals(new ConfUInt32(1), channel.getElem("/t:test/mode{fast}/weight"));
            // mode is cleaned up here because remove only handles item entries.
            channel.delete("/t:test/mode{fast}");
            channel.commit();
        }
    }

    /** write(channel) inside a caller's or an attached transaction leaves the commit to the owner. */
    @Test
    void writeInCallersTransaction() throws Exception {
        // owner holds the write transaction, while other is a separate channel used to show what
        // is visible outside it.
        try (MaapiChannel owner = new MaapiChannel(); MaapiChannel other = new MaapiChannel()) {
            owner.startWriteTransaction();
            item("writer-d").set("count", "4").write(owner);
            // This channel is built from owner's Maapi and transaction id, so it joins owner's
            // transaction. Writing through it must neither commit nor end that transaction, as the
            // next assert checks.
            item("writer-e").set("count", "5").write(new MaapiChannel(owner.getMaapi(), owner.getTransactionId()));
            assertTrue(owner.isWriteTransactionStarted());
            assertEquals(new ConfUInt32(5), owner.getElem(ITEM + "/count", "writer-e"));
            // Before owner commits, other cannot see writer-d.
            assertFalse(other.exists(ITEM, "writer-d"));
            owner.commit();
            // other finishes its transaction before reading, so its next read sees owner's commit.
            other.finishTransaction();
            assertEquals(new ConfUInt32(4), other.getElem(ITEM + "/count", "writer-d"));
        }
        remove("writer-d", "writer-e");
    }

    /** sharedWrite sets the leaves of an existing and of a new entry, in its own or in a new channel's transaction. */
    @Test
    void sharedWrite() throws Exception {
        // writer-f exists with count 1 before the shared write; writer-g does not exist yet.
        item("writer-f").set("count", "1").write();
        MaapiWriter shared = item("writer-f").set("count", "2");
        shared.getParent().elem("writer-g").set("count", "3").go("options").set("mtu", "9000");
        try {
            // sharedWrite with no channel commits by itself, since a new channel reads the values
            // right after.
            shared.sharedWrite();
            try (MaapiChannel channel = new MaapiChannel()) {
                assertEquals(new ConfUInt32(2), channel.getElem(ITEM + "/count", "writer-f"));
                assertEquals(new ConfUInt32(3), channel.getElem(ITEM + "/count", "writer-g"));
                assertEquals(new ConfUInt32(9000), channel.getElem(ITEM + "/options/mtu", "writer-g"));
            }
            try (MaapiChannel channel = new MaapiChannel()) {
                // Given a channel, sharedWrite writes in that channel's transaction and the caller
                // commits.
                item("writer-f").set("count", "4").sharedWrite(channel);
                channel.commit();
            }
            try (MaapiChannel channel = new MaapiChannel()) {
                assertEquals(new ConfUInt32(4), channel.getElem(ITEM + "/count", "writer-f"));
            }
        } finally {
            // Runs even when an assert fails, so both entries are always removed.
            remove("writer-f", "writer-g");
        }
    }

    /** MaapiWriter.main leaves device v1 with the values it sets. */
    @Test
    void mainWritesDevice() throws Exception {
        // main takes no arguments; the asserts fix the values it leaves on device v1.
        MaapiWriter.main(new String[0]);
        try (MaapiChannel channel = new MaapiChannel()) {
            String v1 = "/ncs:devices/device{v1}";
            assertEquals(new ConfBuf("10.0.0.1"), channel.getElem(v1 + "/address"));
            assertEquals(new ConfUInt32(22), channel.getElem(v1 + "/port"));
            assertTrue(channel.exists(v1 + "/device-type/netconf"));
            // admin-state is compared by its string form.
            assertEquals("southbound-locked", channel.getElem(v1 + "/state/admin-state").toString());
            assertEquals(new ConfBuf("oss-operator"), channel.getElem(v1 + "/auth/username"));
            assertEquals(new ConfEnumeration(0), channel.getElem(v1 + "/ssh/host-key-verification"));
        }
    }
}
