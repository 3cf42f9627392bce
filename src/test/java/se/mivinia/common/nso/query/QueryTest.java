/*
 * Checks Query, the form that takes composed Expression values instead of a chain. store commits
 * four item entries and one link entry once for the class. Each test runs a query and compares one
 * column of the rows. other-c has the "c" of contains("name", "c") but lacks the query- prefix.
 */
package se.mivinia.common.nso.query;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.nso.query.Expression.*;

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

/** Query. */
class QueryTest {

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // Each row holds key, count, color and tags. The tags carry an apostrophe, and for
            // query-c both quote kinds.
            String[][] items = {{"query-a", "5", "red", "query's"}, {"query-b", "15", "blue", "x"}, {"query-c", "25", "green", "query \"query's\""}, {"other-c", "30", "green", "x"}};
            for (String[] item : items) {
                ch.create("/t:test/item{%s}", item[0]);
                ch.setElem(item[1], "/t:test/item{%s}/count", item[0]);
                ch.setElem(item[2], "/t:test/item{%s}/color", item[0]);
                ch.setElem(item[3], "/t:test/item{%s}/tags", item[0]);
            }
            ch.create("/t:test/link{query 1}");
            ch.setElem("one", "/t:test/link{query 1}/label");
            ch.commit();
        }
    }

    /**
     * String.valueOf turns a missing column into "null" instead of throwing.
     */
    private static List<String> col(List<Map<String, ConfObject>> rows, String column) {
        return rows.stream().map(r -> String.valueOf(r.get(column))).collect(Collectors.toList());
    }

    private static Query items() {
        return new Query().from("/t:test/item").select("name");
    }

    /** from + select + where (AND of the varargs) + descending sort, run on its own channel. */
    @Test
    void query() {
        // The varargs of where are ANDed. The prefix drops other-c and count > 10 drops query-a,
        // leaving c (25) before b (15) in descending order.
        Query q = items().select("count").where(startsWith("name", "query-"), gt("count", "10"));
        q.setSortOrder("count");
        q.setDescending();
        List<Map<String, ConfObject>> rows = q.run();
        assertEquals(List.of("query-c", "query-b"), col(rows, "name"));
        assertEquals(new ConfUInt32(25), rows.get(0).get("count"));
    }

    /** Nested and/or keep their grouping, with eq, neq, contains; literals holding ' and both quotes. */
    @Test
    void expressions() {
        // The prefix is ANDed with (red or (not blue and name contains c)). query-a passes as red
        // and query-c as green with a c, while query-b is blue. other-c would pass the or but
        // lacks the prefix.
        assertEquals(List.of("query-a", "query-c"), col(items().where(Operator.AND, startsWith("name", "query-"),
                or(eq("color", "red"), and(neq("color", "blue"), contains("name", "c")))).run(), "name"));
        // A literal holding an apostrophe must match query-a's tags exactly.
        assertEquals(List.of("query-a"), col(items().where(eq("tags", "query's")).run(), "name"));
        // A literal holding both quote kinds; only query-c's tags contain it.
        assertEquals(List.of("query-c"), col(items().where(contains("tags", "query \"query's\"")).run(), "name"));
    }

    /** contains(term, leafs) ORs the leafs; page index 2 starts at the second row, batch size does not cap. */
    @Test
    void containsAndPaging() {
        // query-a and query-c match through tags. Descending by name that is c, a, and starting at
        // row two leaves query-a.
        Query q = new Query(1, 2).from("/t:test/item").select("name").contains("query's", "name", "tags");
        q.setSortOrder("name");
        q.setDescending();
        assertEquals(List.of("query-a"), col(q.run(), "name"));
        q = new Query(1, 2).from("/t:test/item").select("name").where(startsWith("name", "query-"));
        // a, b and c match; starting at row two leaves b and c, so batch size 1 did not cap the
        // result.
        assertEquals(List.of("query-b", "query-c"), col(q.run(), "name"));
    }

    /** nodeSet takes a keypath with a compound key; from refuses an entry. */
    @Test
    void nodeSetAndFrom() {
        assertEquals(List.of("one"), col(new Query().nodeSet("/t:test/link{query 1}").select("label").run(), "label"));
        // from expects a list, so a keypath naming one entry is refused.
        assertThrows(IllegalArgumentException.class, () -> new Query().from("/t:test/item{query-a}"));
    }

    /** run(channel) and run(DpTrans) read the caller's transaction, uncommitted writes included. */
    @Test
    void runInCallersTransaction() throws Exception {
        Query q = items().where(eq("name", "query-new"));
        try (MaapiChannel ch = new MaapiChannel()) {
            // The entry is created in ch without a commit.
            ch.create("/t:test/item{query-new}");
            assertEquals(List.of("query-new"), col(q.run(ch), "name"));
            // A DpTrans built from ch's transaction id reads the same uncommitted entry.
            assertEquals(List.of("query-new"), col(q.run(new DpTrans(ch.getTransactionId(), new DpUserInfo(1))), "name"));
            // run() uses its own channel and finds nothing.
            assertEquals(List.of(), q.run());
        }
    }
}
