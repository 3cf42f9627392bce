/*
 * Checks the XPath search of MaapiChannel against three committed items, fx-1 to fx-3, with counts
 * 3, 10 and 7 and a flag on fx-1 only. Selected leaves come back as one map per match, keyed by
 * leaf name. The tests also cover sorting in both directions, turning an XPath with key predicates
 * into a keypath, and malformed expressions raising MaapiChannelException. store runs once before
 * every test and commits, so each test reads committed data through a fresh channel.
 */
package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfXMLParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.conf.ConfEmpty;

/** XPath search. */
class FindByXPathTest {

    /**
     * The starts-with filter keeps every query to this class's items, so entries other tests leave
     * in the same list never show up in the rows.
     */
    private static final String MINE = "/t:test/t:item[starts-with(t:name, 'fx-')]";

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // The counts are chosen so that count > 5 keeps fx-2 and fx-3, and an ascending sort
            // (3, 7, 10) gives fx-1, fx-3, fx-2, which differs from store order.
            String[][] items = {{"fx-1", "3"}, {"fx-2", "10"}, {"fx-3", "7"}};
            for (String[] item : items) {
                ch.create("/t:test/item{%s}", item[0]);
                ch.setElem(item[1], "/t:test/item{%s}/count", item[0]);
            }
            // Only fx-1 gets the flag leaf, so one row has it present and the others lack it.
            ch.setValues("/t:test/item{fx-1}", new ConfXMLParam[]{ConfXmlUtil.createParam("leaf", "/t:test/item/flag")});
            ch.commit();
        }
    }

    /**
     * Assumes every row holds a name; a row without one throws NullPointerException.
     */
    private static List<String> names(List<Map<String, ConfObject>> rows) {
        return rows.stream().map(r -> r.get("name").toString()).collect(Collectors.toList());
    }

    /** Rows of the selected leaves; a missing leaf is null, a present empty leaf EMPTY_LEAF. */
    @Test
    void findWithPredicate() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // The predicate count > 5 drops fx-1 (3) and keeps fx-2 (10) and fx-3 (7).
            List<Map<String, ConfObject>> rows = ch.findByXPath(MINE + "[t:count > 5]", 10, "name", "count", "flag");
            assertEquals(List.of("fx-2", "fx-3"), names(rows));
            assertEquals(new ConfUInt32(10), rows.get(0).get("count"));
            assertTrue(rows.get(0).containsKey("flag"));
            assertNull(rows.get(0).get("flag"));
            // The name predicate selects the single item whose flag was set in store.
            assertSame(ConfEmpty.EMPTY_LEAF, ch.findByXPath(MINE + "[t:name = 'fx-1']", 10, "flag").get(0).get("flag"));
        }
    }

    /** Sorted on a leaf, ascending and descending (the flag is ascending = !descending). */
    @Test
    void sortedBothWays() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            String[] byCount = {"count"};
            // With false the rows come by count as 3, 7, 10; with true, below, as 10, 7, 3.
            assertEquals(List.of("fx-1", "fx-3", "fx-2"), names(ch.findByXPath(MINE, 10, byCount, false, "name")));
            // This overload takes a context path and an XPath relative to it; it expresses the
            // same filter as MINE.
            assertEquals(List.of("fx-2", "fx-3", "fx-1"), names(ch.findByXPath("/t:test", "t:item[starts-with(t:name, 'fx-')]", 10, byCount, true, "name")));
        }
    }

    /** An XPath with key predicates becomes a keypath; a broken XPath is an error. */
    @Test
    void keypathAndErrors() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // The name predicate becomes the key {fx-1}, and prefixes below the top node are
            // dropped.
            assertEquals("/t:test/item{fx-1}/count", ch.xpathToKeypath("/t:test/t:item[t:name='fx-1']/t:count"));
            assertThrows(MaapiChannelException.class, () -> ch.xpathToKeypath("/t:test/item[name="));
            assertThrows(MaapiChannelException.class, () -> ch.findByXPath(MINE + "[", 10, "name"));
            // The selected leaf name "count)" breaks the generated expression, so even a valid
            // filter fails.
            assertThrows(MaapiChannelException.class, () -> ch.findByXPath(MINE, 10, new String[]{"count"}, true, "name", "count)"));
        }
    }
}
