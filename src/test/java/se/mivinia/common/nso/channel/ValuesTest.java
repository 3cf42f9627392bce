/*
 * Exercises bulk reads and writes of leafs relative to a base keypath. getValues returns a map
 * keyed by the relative leaf paths given. setValues writes from parallel leaf and value arrays,
 * from a ConfXMLTree.Factory tree, or from cached set params filled per leaf name and applied to a
 * keypath template. Cached get params are read by format arguments or by a MaapiPath. Each test
 * opens its own channel and never commits, so every check reads back within that channel's
 * transaction.
 */
package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.conf.ConfEmpty;
import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.path.MaapiWriter;
import se.mivinia.common.nso.util.ConfXMLTree;

/** Bulk values. */
class ValuesTest {

    /** getValues gives a map of typed values for list-entry (one and two keys) and nested leafs; an unknown key throws. */
    @Test
    void getValuesTyped() throws Exception {
        // The device entry is created and filled in this channel's transaction, and getValues
        // reads those uncommitted values.
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create("/ncs:devices/device{values-dev}");
            channel.setElem("10.0.0.4", "/ncs:devices/device{values-dev}/address");
            channel.setElem(new ConfUInt32(830), "/ncs:devices/device{values-dev}/port");
            // The base is /ncs:devices and each leaf is a relative path with the list key inline;
            // the returned map uses these same strings as keys.
            Map<String, ConfValue> values = channel.getValues("/ncs:devices",
                    "device{values-dev}/address", "device{values-dev}/port", "device{values-dev}/authgroup");
            assertEquals(new ConfBuf("10.0.0.4"), values.get("device{values-dev}/address"));
            assertEquals(new ConfUInt32(830), values.get("device{values-dev}/port"));
            // authgroup was requested but never set, so its entry is null; a key that was never
            // requested makes get throw instead.
            assertNull(values.get("device{values-dev}/authgroup"));
            assertThrows(IllegalArgumentException.class, () -> values.get("device{values-dev}/name"));

            // Nested paths below the entry work as leaf keys too; admin-state is not written here,
            // yet the test expects enumeration 1, while the unset username reads null.
            Map<String, ConfValue> nested = channel.getValues("/ncs:devices/device{values-dev}", "state/admin-state", "auth/username");
            assertEquals(new ConfEnumeration(1), nested.get("state/admin-state"));
            assertNull(nested.get("auth/username"));

            // A link entry has two keys, written space separated inside the braces, here "values"
            // and 5.
            channel.create("/t:test/link{values 5}");
            channel.setElem("values-label", "/t:test/link{values 5}/label");
            assertEquals(new ConfBuf("values-label"), channel.getValues("/t:test", "link{values 5}/label").get("link{values 5}/label"));
        }
    }

    /** An empty leaf reads as EMPTY_LEAF, a leaf in an absent presence container as null; no leafs give an empty map. */
    @Test
    void getValuesEmptyLeafAndAbsentContainer() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.startWriteTransaction();
            // Setting flag with a null value through MaapiWriter creates an empty leaf; the next
            // check expects the shared ConfEmpty.EMPTY_LEAF instance by identity.
            MaapiWriter.fromPath("/t:test/item{values-e}").set("flag", (ConfValue) null).write(channel);
            Map<String, ConfValue> values = channel.getValues("/t:test/item{values-e}", "flag", "options/mtu");
            assertSame(ConfEmpty.EMPTY_LEAF, values.get("flag"));
            // options is a container that was never created, so its mtu reads null rather than
            // failing.
            assertNull(values.get("options/mtu"));
            // With no leafs requested the map is empty; a base of /t is refused with
            // IllegalArgumentException.
            assertTrue(channel.getValues("/t:test/item{values-e}").isEmpty());
            assertThrows(IllegalArgumentException.class, () -> channel.getValues("/t", "flag"));
        }
    }

    /** setValues with leafs and values writes nested leafs, and a null value deletes its leaf. */
    @Test
    void setValuesLeafsAndValues() throws Exception {
        String base = "/t:test/item{values-s}";
        // The same leaf array is used for the write and the read back, so the map keys are exactly
        // these three names.
        String[] leafs = {"count", "color", "options/mtu"};
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.setValues(base, leafs, new ConfObject[]{new ConfUInt32(3), new ConfEnumeration(2), new ConfUInt32(1500)});
            // Comparing with a plain Map.of shows that the result equals an ordinary map of the
            // three values, the nested mtu included.
            assertEquals(Map.of("count", new ConfUInt32(3), "color", new ConfEnumeration(2), "options/mtu", new ConfUInt32(1500)),
                    channel.getValues(base, leafs));
            // A null in the values array deletes that leaf, unlike the null given to MaapiWriter
            // above, which makes an empty leaf.
            channel.setValues(base, new String[]{"count"}, new ConfObject[]{null});
            assertNull(channel.getValues(base, "count").get("count"));
            // A values array of length 1 against three leafs is refused with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> channel.setValues(base, leafs, new ConfObject[1]));
        }
    }

    /** An empty leaf set by setValues(base, leafs, values) and by cached set params; a cleared one is deleted. */
    @Test
    void setValuesEmptyLeaf() throws Exception {
        // cacheSetParams takes a cache name, a keypath template whose %s each setValues call
        // fills, and the allowed leaf names; with values-h the path is /t:test/item{values-h}.
        CachedParams set = ConfXmlUtil.cacheSetParams("values-flag", "/t:test/item{%s}", new String[]{"flag", "count"});
        try (MaapiChannel channel = new MaapiChannel()) {
            // An empty leaf is written by passing ConfEmpty.EMPTY_LEAF as its value.
            channel.setValues("/t:test/item{values-g}", new String[]{"flag"}, new ConfValue[]{ConfEmpty.EMPTY_LEAF});
            assertTrue(channel.exists("/t:test/item{values-g}/flag"));
            set.setValue("flag", ConfEmpty.EMPTY_LEAF);
            channel.setValues(set, "values-h");
            assertTrue(channel.exists("/t:test/item{values-h}/flag"));
            // After clearValues, flag holds no value, and writing the params again deletes the
            // flag that was set before instead of leaving it alone.
            set.clearValues();
            channel.setValues(set, "values-h");
            assertFalse(channel.exists("/t:test/item{values-h}/flag"));
        }
    }

    /** setValues from a ConfXMLTree.Factory with a nested factory. */
    @Test
    void setValuesFromFactory() throws Exception {
        // The nested factory becomes the options container holding mtu; the string given to
        // setValues as its third argument is the namespace for the tree.
        ConfXMLTree.Factory root = new ConfXMLTree.Factory().add("count", new ConfUInt32(9))
                .add("options", new ConfXMLTree.Factory().add("mtu", new ConfUInt32(9000)));
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.setValues("/t:test/item{values-f}", root, "urn:stand-in:test");
            assertEquals(new ConfUInt32(9), channel.getElem("/t:test/item{values-f}/count"));
            assertEquals(new ConfUInt32(9000), channel.getElem("/t:test/item{values-f}/options/mtu"));
        }
    }

    /** Cached set params are filled, cleared and reused for another entry; an unknown leaf throws. */
    @Test
    void cachedSetParams() throws Exception {
        // One CachedParams object is reused for two entries; only count and color may be set on
        // it.
        CachedParams set = ConfXmlUtil.cacheSetParams("values-set", "/t:test/item{%s}", new String[]{"count", "color"});
        try (MaapiChannel channel = new MaapiChannel()) {
            set.setValue("count", new ConfUInt32(4));
            channel.setValues(set, "values-c1");
            // Clearing between the writes keeps count 4 out of values-c2, while values-c1 keeps
            // the count written before the clear.
            set.clearValues();
            set.setValue("color", new ConfEnumeration(3));
            channel.setValues(set, "values-c2");
            assertEquals(new ConfUInt32(4), channel.getElem("/t:test/item{values-c1}/count"));
            // getElem on a leaf that was never set returns null.
            assertNull(channel.getElem("/t:test/item{values-c2}/count"));
            assertEquals(new ConfEnumeration(3), channel.getElem("/t:test/item{values-c2}/color"));
            // big was not listed when the params were cached, so setValue refuses it.
            assertThrows(IllegalArgumentException.class, () -> set.setValue("big", new ConfUInt32(1)));
        }
    }

    /** Cached get params read by keypath args and by MaapiPath; an unknown cache key throws. */
    @Test
    void cachedGetParams() throws Exception {
        // cacheGetParams returns a string key that getValuesByCachedParams uses to find the cached
        // template and leafs.
        String get = ConfXmlUtil.cacheGetParams("/t:test/item{%s}", new String[]{"count", "color"});
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.create("/t:test/item{values-g}");
            // setElem fills %s in the path from its trailing arguments, giving
            // /t:test/item{values-g}/count.
            channel.setElem(new ConfUInt32(6), "/t:test/item{%s}/count", "values-g");
            Map<String, ConfValue> byArgs = channel.getValuesByCachedParams(get, "values-g");
            assertEquals(new ConfUInt32(6), byArgs.get("count"));
            assertNull(byArgs.get("color"));
            // A MaapiPath to the same entry gives a map equal to the one read by format arguments.
            assertEquals(byArgs, channel.getValuesByCachedParams(get, MaapiPath.goAs("t", "test").go("item").elem("values-g")));
            // A key that cacheGetParams never returned is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> channel.getValuesByCachedParams("values-none", "values-g"));
        }
    }
}
