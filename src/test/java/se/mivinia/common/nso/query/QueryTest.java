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

/** J7: Query. */
class QueryTest {

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            String[][] items = {{"q7-a", "5", "red", "q7's"}, {"q7-b", "15", "blue", "x"}, {"q7-c", "25", "green", "q7 \"q7's\""}, {"x7-c", "30", "green", "x"}};
            for (String[] item : items) {
                ch.create("/t:test/item{%s}", item[0]);
                ch.setElem(item[1], "/t:test/item{%s}/count", item[0]);
                ch.setElem(item[2], "/t:test/item{%s}/color", item[0]);
                ch.setElem(item[3], "/t:test/item{%s}/tags", item[0]);
            }
            ch.create("/t:test/link{q7 1}");
            ch.setElem("one", "/t:test/link{q7 1}/label");
            ch.commit();
        }
    }

    private static List<String> col(List<Map<String, ConfObject>> rows, String column) {
        return rows.stream().map(r -> String.valueOf(r.get(column))).collect(Collectors.toList());
    }

    private static Query items() {
        return new Query().from("/t:test/item").select("name");
    }

    /** J7: from + select + where (AND of the varargs) + descending sort, run on its own channel. */
    @Test
    void query() {
        Query q = items().select("count").where(startsWith("name", "q7-"), gt("count", "10"));
        q.setSortOrder("count");
        q.setDescending();
        List<Map<String, ConfObject>> rows = q.run();
        assertEquals(List.of("q7-c", "q7-b"), col(rows, "name"));
        assertEquals(new ConfUInt32(25), rows.get(0).get("count"));
    }

    /** J7: nested and/or keep their grouping, with eq, neq, contains; literals holding ' and both quotes. */
    @Test
    void expressions() {
        assertEquals(List.of("q7-a", "q7-c"), col(items().where(Operator.AND, startsWith("name", "q7-"),
                or(eq("color", "red"), and(neq("color", "blue"), contains("name", "c")))).run(), "name"));
        assertEquals(List.of("q7-a"), col(items().where(eq("tags", "q7's")).run(), "name"));
        assertEquals(List.of("q7-c"), col(items().where(contains("tags", "q7 \"q7's\"")).run(), "name"));
    }

    /** J7: contains(term, leafs) ORs the leafs; page index 2 starts at the second row, batch size does not cap. */
    @Test
    void containsAndPaging() {
        Query q = new Query(1, 2).from("/t:test/item").select("name").contains("q7's", "name", "tags");
        q.setSortOrder("name");
        q.setDescending();
        assertEquals(List.of("q7-a"), col(q.run(), "name"));
        q = new Query(1, 2).from("/t:test/item").select("name").where(startsWith("name", "q7-"));
        assertEquals(List.of("q7-b", "q7-c"), col(q.run(), "name"));
    }

    /** J7: nodeSet takes a keypath with a compound key; from refuses an entry. */
    @Test
    void nodeSetAndFrom() {
        assertEquals(List.of("one"), col(new Query().nodeSet("/t:test/link{q7 1}").select("label").run(), "label"));
        assertThrows(IllegalArgumentException.class, () -> new Query().from("/t:test/item{q7-a}"));
    }

    /** J7: run(channel) and run(DpTrans) read the caller's transaction, uncommitted writes included. */
    @Test
    void runInCallersTransaction() throws Exception {
        Query q = items().where(eq("name", "q7-new"));
        try (MaapiChannel ch = new MaapiChannel()) {
            ch.create("/t:test/item{q7-new}");
            assertEquals(List.of("q7-new"), col(q.run(ch), "name"));
            assertEquals(List.of("q7-new"), col(q.run(new DpTrans(ch.getTransactionId(), new DpUserInfo(1))), "name"));
            assertEquals(List.of(), q.run());
        }
    }
}
