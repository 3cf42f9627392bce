/*
 * Checks FluentQuery, the chained way of building queries over the t:test lists. store commits
 * four item entries and one link entry once for the whole class. Each test builds a query with
 * from or nodeSet, select, a where chain and optional sorting or paging, runs it and compares one
 * column. Rows map each selected column to a ConfObject. other-z is there to be excluded by the
 * name prefix filters.
 */
package se.mivinia.common.nso.query;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.dp.DpTrans;
import com.tailf.dp.DpUserInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** FluentQuery. */
class FluentQueryTest {

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // Each row holds key, count, color and tags. The tags carry an apostrophe, and for
            // fluent-c both quote kinds, to test literal quoting. mtu is count with "00" appended:
            // 500, 1500 and 2500 for a, b and c.
            String[][] items = {{"fluent-a", "5", "red", "fluent's"}, {"fluent-b", "15", "blue", "x"}, {"fluent-c", "25", "green", "fluent \"fluent's\""}, {"other-z", "30", "green", "x"}};
            for (String[] item : items) {
                ch.create("/t:test/item{%s}", item[0]);
                ch.setElem(item[1], "/t:test/item{%s}/count", item[0]);
                ch.setElem(item[2], "/t:test/item{%s}/color", item[0]);
                ch.setElem(item[3], "/t:test/item{%s}/tags", item[0]);
                ch.create("/t:test/item{%s}/options", item[0]);
                ch.setElem(item[1] + "00", "/t:test/item{%s}/options/mtu", item[0]);
            }
            // link has a compound key, so "fluent 1" gives both key values separated by a space.
            ch.create("/t:test/link{fluent 1}");
            ch.setElem("one", "/t:test/link{fluent 1}/label");
            ch.commit();
        }
    }

    /**
     * String.valueOf turns a missing column into "null" instead of throwing.
     */
    private static List<String> col(List<Map<String, ConfObject>> rows, String column) {
        return rows.stream().map(r -> String.valueOf(r.get(column))).collect(Collectors.toList());
    }

    private static FluentQuery items() {
        return new FluentQuery().from("/t:test/item").select("name");
    }

    /** from + select + where chain + descending sort, run on its own channel. */
    @Test
    void query() {
        FluentQuery q = items().select("count");
        // startsWith drops other-z and count > 10 drops fluent-a (5), leaving b (15) and c (25).
        // The descending sort on count puts c first.
        q.where().startsWith("name", "fluent-").and().gt("count", "10");
        q.setSortOrder("count");
        q.setDescending();
        List<Map<String, ConfObject>> rows = q.run();
        assertEquals(List.of("fluent-c", "fluent-b"), col(rows, "name"));
        assertEquals(new ConfUInt32(25), rows.get(0).get("count"));
    }

    /** A scope groups the or; append adds a step with its own predicate; quoted literals. */
    @Test
    void chain() {
        FluentQuery q = new FluentQuery().from("/t:test/item").select("../name");
        // The scope keeps name = fluent-a or color != red together as one term. Then the mtu >
        // 1000 step on options drops fluent-a (500), leaving b and c.
        q.where().startsWith("name", "fluent-").and().startScope().eq("name", "fluent-a").or().neq("color", "red").endScope()
                .append("options").where().gt("mtu", "1000");
        assertEquals(List.of("fluent-b", "fluent-c"), col(q.run(), "../name"));
        q = items();
        // A literal holding an apostrophe must still match fluent-a's tags exactly.
        q.where().eq("tags", "fluent's");
        assertEquals(List.of("fluent-a"), col(q.run(), "name"));
        q = items();
        // A literal holding both quote kinds; only fluent-c's tags contain it.
        q.where().contains("tags", "fluent \"fluent's\"");
        assertEquals(List.of("fluent-c"), col(q.run(), "name"));
    }

    /** contains(term, leafs) ORs the leafs; page index 2 starts at the second row, batch size does not cap. */
    @Test
    void containsAndPaging() {
        // contains ORs name and tags, so fluent-a and fluent-c match through their tags. Sorted
        // descending that is c, a, and starting at row two leaves fluent-a.
        FluentQuery q = new FluentQuery(1, 2).from("/t:test/item").select("name").contains("fluent's", "name", "tags");
        q.setSortOrder("name");
        q.setDescending();
        assertEquals(List.of("fluent-a"), col(q.run(), "name"));
        q = new FluentQuery(1, 2).from("/t:test/item").select("name");
        // a, b and c match; starting at row two gives two rows, so batch size 1 did not cap the
        // result.
        q.where().startsWith("name", "fluent-");
        assertEquals(List.of("fluent-b", "fluent-c"), col(q.run(), "name"));
    }

    /** nodeSet takes a keypath with a compound key; from refuses an entry. */
    @Test
    void nodeSetAndFrom() {
        assertEquals(List.of("one"), col(new FluentQuery().nodeSet("/t:test/link{fluent 1}").select("label").run(), "label"));
        // from expects a list, so a keypath naming one entry is refused.
        assertThrows(IllegalArgumentException.class, () -> new FluentQuery().from("/t:test/item{fluent-a}"));
    }

    /** run(channel) and run(DpTrans) read the caller's transaction, uncommitted writes included. */
    @Test
    void runInCallersTransaction() throws Exception {
        FluentQuery q = items();
        q.where().eq("name", "fluent-new");
        try (MaapiChannel ch = new MaapiChannel()) {
            // The entry is created in ch without a commit.
            ch.create("/t:test/item{fluent-new}");
            assertEquals(List.of("fluent-new"), col(q.run(ch), "name"));
            // A DpTrans built from ch's transaction id reads the same uncommitted entry.
            assertEquals(List.of("fluent-new"), col(q.run(new DpTrans(ch.getTransactionId(), new DpUserInfo(1))), "name"));
            // run() uses its own channel, which does not see the uncommitted entry.
            assertEquals(List.of(), q.run());
        }
    }
}
