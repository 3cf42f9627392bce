/*
 * Checks SchemaUtil against the loaded schema. Covered are node lookup by keypath or by namespace
 * and tag hash, hashes and prefixes, list keys, enumerations, union types, parsing strings to
 * values, and search by type or predicate. lookups covers the positive answers, negativeAnswers
 * the null and empty ones, and badInput the SchemaException cases.
 */
package se.mivinia.common.nso.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfEnumeration;
import com.tailf.conf.ConfUInt32;
import com.tailf.maapi.MaapiSchemas.CSNode;
import com.tailf.maapi.MaapiSchemas.CSType;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Schema lookups. */
class SchemaUtilTest {

    private static final String ITEM = "/t:test/item";

    /** Nodes, keys, hashes, prefix, enums, unions and values of the loaded schema. */
    @Test
    void lookups() throws Exception {
        // A keypath that carries key values still resolves to the list's schema node.
        CSNode link = SchemaUtil.getSchemaNode("/t:test/link{x 5}");
        assertEquals("link", link.getTag());
        // This is the hash pair asserted just below for the devices device path.
        assertEquals("device", SchemaUtil.getSchemaNode(469622343L, 617911018L).getTag());
        assertEquals(469622343, SchemaUtil.getNamespaceHash("/ncs:devices/device{d1}"));
        assertEquals(617911018, SchemaUtil.getTagHash("/ncs:devices/device{d1}"));
        assertEquals("t", SchemaUtil.getPrefix("urn:stand-in:test"));
        assertEquals("urn:stand-in:test", SchemaUtil.getNamespace(link.getNSHash()).uri());

        // link's key nodes come back in schema order, from then to.
        CSNode[] keys = SchemaUtil.getListKeysSchemaNodes("/t:test/link{x 5}");
        assertEquals("from to", keys[0].getTag() + ' ' + keys[1].getTag());
        // The key tag hashes equal those of the key leaf paths, and both keys share link's
        // namespace hash.
        assertArrayEquals(new long[]{SchemaUtil.getTagHash("/t:test/link/from"), SchemaUtil.getTagHash("/t:test/link/to")},
                SchemaUtil.getListKeysTagHashes("/t:test/link"));
        assertArrayEquals(new long[]{link.getNSHash(), link.getNSHash()}, SchemaUtil.getListKeysNamespaceHashes("/t:test/link"));

        // Enumerations convert both ways: 2 is green, and ConfEnumeration(3) is blue and back
        // again.
        assertEquals("green", SchemaUtil.getEnumerationName(ITEM + "/color", 2));
        assertEquals("blue", SchemaUtil.getEnumerationName(ITEM + "/color", new ConfEnumeration(3)));
        assertEquals(3, SchemaUtil.getEnumerationValue(ITEM + "/color", "blue").getOrdinalValue());

        // mixed is a union of two types. Its second member type parses "auto" to ordinal 0, while
        // the node's own type parses "12" to a ConfUInt32.
        CSNode mixed = SchemaUtil.getSchemaNode(ITEM + "/mixed");
        CSType[] union = SchemaUtil.getUnionTypes(mixed);
        assertEquals(2, union.length);
        assertEquals(new ConfEnumeration(0), SchemaUtil.stringToValue(union[1], "auto"));
        assertEquals(new ConfUInt32(12), SchemaUtil.stringToValue(mixed.getType(), "12"));

        // Search by type number returns a map keyed by path.
        assertEquals(Set.of(ITEM + "/color", "/t:test/mode/kind"), SchemaUtil.getSchemaNodeOfType("/t:test", 28).keySet());
        // The predicate form finds every list below /t:test, including the nested port list.
        assertEquals(Set.of(ITEM, ITEM + "/port", "/t:test/link", "/t:test/mode"),
                SchemaUtil.getSchemaNodeOfType("/t:test", n -> n.getCSNode().isList()).keySet());
        assertTrue(SchemaUtil.isPresenceContainer(SchemaUtil.getSchemaNode(ITEM + "/options")));
    }

    /** No union types of a non-union, no presence of a plain container or leaf, no keys or node where there are none. */
    @Test
    void negativeAnswers() {
        // A non-union type gives an empty array, not null.
        assertEquals(0, SchemaUtil.getUnionTypes(SchemaUtil.getSchemaNode(ITEM + "/count")).length);
        assertFalse(SchemaUtil.isPresenceContainer(SchemaUtil.getSchemaNode(ITEM + "/udp")));
        assertFalse(SchemaUtil.isPresenceContainer(SchemaUtil.getSchemaNode(ITEM + "/count")));
        // For a non-list path getListKeys answers null, whereas getListKeysSchemaNodes throws.
        assertNull(SchemaUtil.getListKeys("/t:test"));
        // An unknown name, prefix or tag hash gives null rather than an exception.
        assertNull(SchemaUtil.getSchemaNode("/t:test/nothing"));
        assertNull(SchemaUtil.getSchemaNode("/nothing:test"));
        assertNull(SchemaUtil.getSchemaNode(SchemaUtil.getNamespaceHash("/t:test"), 4711L));
    }

    /** Bad paths and bad values give SchemaException. */
    @Test
    void badInput() {
        CSType count = SchemaUtil.getSchemaNode(ITEM + "/count").getType();
        // A missing node and a non-list both throw when list keys are asked for.
        assertThrows(SchemaException.class, () -> SchemaUtil.getListKeysSchemaNodes("/t:test/nothing"));
        assertThrows(SchemaException.class, () -> SchemaUtil.getListKeysSchemaNodes("/t:test"));
        assertThrows(SchemaException.class, () -> SchemaUtil.getListKeysTagHashes("/t:settings"));
        assertThrows(SchemaException.class, () -> SchemaUtil.getListKeysNamespaceHashes("/t:settings"));
        assertThrows(SchemaException.class, () -> SchemaUtil.getTagHash("/t:nothing"));
        // "x" is no valid value for count's type.
        assertThrows(SchemaException.class, () -> SchemaUtil.stringToValue(count, "x"));
        // purple is not one of color's names.
        assertThrows(SchemaException.class, () -> SchemaUtil.getEnumerationValue(ITEM + "/color", "purple"));
        // 9 is no ordinal of color, count is not an enumeration, and a ConfUInt32 is not taken as
        // an enumeration value.
        assertThrows(SchemaException.class, () -> SchemaUtil.getEnumerationName(ITEM + "/color", 9));
        assertThrows(SchemaException.class, () -> SchemaUtil.getEnumerationName(ITEM + "/count", 1));
        assertThrows(SchemaException.class, () -> SchemaUtil.getEnumerationName(ITEM + "/color", new ConfUInt32(1)));
    }
}
