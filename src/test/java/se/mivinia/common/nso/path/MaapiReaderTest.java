/*
 * Tests MaapiReader. leafs, get, elem, go and all mark what to read on a path tree; read() fetches
 * it and returns a locked tree navigated by the same calls, with canGo telling whether a presence
 * container came back. getObject and read(maapi, th) are further ways in. @BeforeAll commits
 * reader-a and reader-b and @AfterAll deletes them; tests that need other entries create, commit
 * and delete their own.
 */
package se.mivinia.common.nso.path;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfList;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** Read trees. */
class MaapiReaderTest {

    /**
     * Keypath template for an item entry, filled by trailing arguments or by formatted.
     */
    private static final String ITEM = "/t:test/item{%s}";

    /** reader-a: count 1, red, tcp 80, options/mtu 1500, tags x y, oper-state up; reader-b: count 2, udp 53. */
    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create(ITEM, "reader-a");
            channel.create(ITEM, "reader-b");
            channel.setElem(new ConfUInt32(1), ITEM + "/count", "reader-a");
            channel.setElem("red", ITEM + "/color", "reader-a");
            channel.setElem(new ConfUInt32(80), ITEM + "/tcp-port", "reader-a");
            channel.setElem(new ConfUInt32(1500), ITEM + "/options/mtu", "reader-a");
            channel.setElem(new ConfList(new ConfValue[]{new ConfBuf("x"), new ConfBuf("y")}), ITEM + "/tags", "reader-a");
            // status/oper-state is read by getObject only when asked for oper values, as the
            // getObject test shows.
            channel.setElem("up", ITEM + "/status/oper-state", "reader-a");
            channel.setElem(new ConfUInt32(2), ITEM + "/count", "reader-b");
            // Setting udp-port puts reader-b in the udp case of transport, which reads back as
            // "udp"; reader-a reads as "tcp" through tcp-port.
            channel.setElem(new ConfUInt32(53), ITEM + "/udp/udp-port", "reader-b");
            channel.commit();
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            // Deleting and committing removes the shared entries so later runs start without them.
            channel.delete(ITEM.formatted("reader-a"));
            channel.delete(ITEM.formatted("reader-b"));
            channel.commit();
        }
    }

    /** leafs, get, elem and choices come back locked with the stored values. */
    @Test
    void readEntries() throws Exception {
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        // leafs returns the entry reader itself, so later calls on a add to the same entry;
        // transport is a choice and reads back as the name of its active case.
        MaapiReader a = items.elem("reader-a").leafs("count", "color", "transport");
        // A get before read() marks tags to be read, since ra.get("tags") succeeds after reading.
        a.get("tags");
        a.go("options").leafs("mtu");
        // A second entry is added on the same unread tree, so one read fetches both.
        items.elem("reader-b").leafs("count", "transport");

        // read() is called on an entry yet returns the tree from its root, so go("item") is needed
        // again; the same holds for items.read().
        MaapiReader read = a.read().go("item");
        MaapiReader ra = read.elem("reader-a");
        MaapiReader rb = read.elem("reader-b");
        // The key name can be read although no call asked for it.
        assertEquals(new ConfBuf("reader-a"), ra.get("name"));
        assertEquals(new ConfUInt32(1), ra.get("count"));
        // color was written as a label and reads back as a ConfEnumeration.
        assertEquals(new ConfEnumeration(1), ra.get("color"));
        assertEquals(new ConfList(new ConfValue[]{new ConfBuf("x"), new ConfBuf("y")}), ra.get("tags"));
        assertEquals(new ConfBuf("tcp"), ra.get("transport"));
        assertEquals(new ConfUInt32(1500), ra.go("options").get("mtu"));
        assertEquals(new ConfUInt32(2), rb.get("count"));
        assertEquals(new ConfBuf("udp"), rb.get("transport"));
    }

    /** A presence container is reachable in the entry holding it and not in a later entry without it. */
    @Test
    void presenceContainerPerEntry() {
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        items.elem("reader-a").go("options").leafs("mtu");
        items.elem("reader-b").go("options").leafs("mtu");
        MaapiReader read = items.read().go("item");
        // canGo reports whether the options presence container exists in that entry's result, and
        // go on an absent one throws IllegalStateException.
        assertTrue(read.elem("reader-a").canGo("options"));
        assertFalse(read.elem("reader-b").canGo("options"));
        assertThrows(IllegalStateException.class, () -> read.elem("reader-b").go("options"));
    }

    /** Presence containers of three entries read on one reader, each its own (on the first and third only). */
    @Test
    void presenceContainerInLaterEntries() throws Exception {
        // Only pc-a and pc-c get options, so pc-b sits between two entries that have it.
        String[] names = { "pc-a", "pc-b", "pc-c" };
        try (MaapiChannel channel = new MaapiChannel()) {
            for (String name : names)
                channel.create(ITEM, name);
            channel.setElem(new ConfUInt32(1), ITEM + "/options/mtu", "pc-a");
            channel.setElem(new ConfUInt32(3), ITEM + "/options/mtu", "pc-c");
            channel.commit();
        }
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        for (String name : names)
            items.elem(name).go("options").leafs("mtu");
        MaapiReader read = items.read().go("item");
        assertTrue(read.elem("pc-a").canGo("options"));
        assertFalse(read.elem("pc-b").canGo("options"));
        assertTrue(read.elem("pc-c").canGo("options"));
        // pc-c's container holds its own mtu of 3, not pc-a's value.
        assertEquals(new ConfUInt32(3), read.elem("pc-c").go("options").get("mtu"));
        try (MaapiChannel channel = new MaapiChannel()) {
            for (String name : names)
                channel.delete(ITEM.formatted(name));
            channel.commit();
        }
    }

    /** An entry whose nested list is empty has no presence container of the next entry's. */
    @Test
    void presenceContainerAfterEmptyList() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create(ITEM, "pe-a");
            // pe-b gets a port entry with key 7 and an options container, while pe-a has an empty
            // port list and no options.
            channel.create(ITEM + "/port{7}", "pe-b");
            channel.setElem(new ConfUInt32(7), ITEM + "/options/mtu", "pe-b");
            channel.commit();
        }
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        // all("count") on the list node reads every entry and returns an entry reader, and
        // go("port").all() reads every nested port entry.
        MaapiReader entry = items.all("count");
        entry.go("port").all();
        entry.go("options").leafs("mtu");
        Map<String, Boolean> presence = new HashMap<>();
        // Iterating the read list node yields one reader per entry.
        for (MaapiReader read : items.read().go("item"))
            presence.put(read.get("name").toString(), read.canGo("options"));
        // Cleanup runs before the assertions, so a failed assertion leaves no entries behind.
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.delete(ITEM.formatted("pe-a"));
            channel.delete(ITEM.formatted("pe-b"));
            channel.commit();
        }
        assertFalse(presence.get("pe-a"));
        assertTrue(presence.get("pe-b"));
    }

    /** A locked tree refuses leafs never asked for, new leafs, unknown children and entries, and all(). */
    @Test
    void lockedTreeRefusesUnknowns() {
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        MaapiReader a = items.elem("reader-a").leafs("count");
        // After read() the tree is locked, and the checks below show each refusal and the
        // exception it raises.
        a.read();
        assertThrows(IllegalArgumentException.class, () -> a.get("big"));
        // leafs on a locked node throws IllegalStateException, while get of a leaf never asked for
        // throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> a.leafs("big"));
        assertFalse(a.canGo("udp"));
        // reader-b was never added before the read, so the locked list refuses it as an unknown
        // entry.
        assertThrows(IllegalArgumentException.class, () -> items.elem("reader-b"));
        assertThrows(IllegalStateException.class, items::all);
    }

    /** all(..) reads every entry of a list. */
    @Test
    void allReadsEveryEntry() {
        MaapiReader items = MaapiReader.goAs("t", "test").go("item");
        // all("count") reads every entry, but entries other than these two may be present, so only
        // names starting with reader- are collected.
        items.all("count");
        Map<String, ConfValue> counts = new HashMap<>();
        for (MaapiReader entry : items.read().go("item")) {
            String name = entry.get("name").toString();
            if (name.startsWith("reader-")) {
                counts.put(name, entry.get("count"));
            }
        }
        assertEquals(Map.of("reader-a", new ConfUInt32(1), "reader-b", new ConfUInt32(2)), counts);
    }

    /** An empty path holds several roots, each read. */
    @Test
    void severalRoots() {
        // An empty path is a root that can hold several top nodes; here test and settings are read
        // in one read().
        MaapiReader empty = MaapiReader.fromPath("");
        empty.go("t", "test").go("item").elem("reader-b").leafs("count");
        empty.go("t", "settings").leafs("timeout");
        MaapiReader read = empty.read();
        assertEquals(new ConfUInt32(2), read.go("t", "test").go("item").elem("reader-b").get("count"));
        assertEquals(new ConfUInt32(30), read.go("t", "settings").get("timeout"));
    }

    /** getObject reads every config leaf, the active case and presence of an entry, oper values only when asked. */
    @Test
    void getObject() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            // getObject returns the tree from the root, so the entry is reached with go and elem.
            MaapiReader config = channel.getObject(ITEM.formatted("reader-a")).go("item").elem("reader-a");
            assertEquals(new ConfUInt32(1), config.get("count"));
            assertEquals(new ConfBuf("tcp"), config.get("transport"));
            assertEquals(new ConfUInt32(1500), config.go("options").get("mtu"));
            // Without the oper flag, the status container holding oper-state is not read.
            assertFalse(config.canGo("status"));
            MaapiReader oper = channel.getObject(ITEM.formatted("reader-a"), true).go("item").elem("reader-a");
            assertEquals(new ConfBuf("up"), oper.go("status").get("oper-state"));
            // reader-b has no options container, so getObject leaves it out.
            assertFalse(channel.getObject(ITEM.formatted("reader-b")).go("item").elem("reader-b").canGo("options"));
        }
    }

    /** read(maapi, th) reads the caller's uncommitted values and leaves its transaction open. */
    @Test
    void readInCallersTransaction() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            // The count is changed in the channel's transaction without a commit.
            channel.setElem(new ConfUInt32(99), ITEM + "/count", "reader-a");
            MaapiReader a = MaapiReader.goAs("t", "test").go("item").elem("reader-a").leafs("count");
            // Reading with the channel's maapi and transaction id sees the uncommitted 99.
            a.read(channel.getMaapi(), channel.getTransactionId());
            assertEquals(new ConfUInt32(99), a.get("count"));
            // The channel can still read afterwards, so read(maapi, th) left its transaction open;
            // no commit follows, so the stored count of 1 is kept.
            assertEquals(new ConfUInt32(99), channel.getElem(ITEM + "/count", "reader-a"));
        }
    }
}
