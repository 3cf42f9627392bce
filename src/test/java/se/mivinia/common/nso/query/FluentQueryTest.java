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

/** J8: FluentQuery. */
class FluentQueryTest {

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            String[][] items = {{"q8-a", "5", "red", "q8's"}, {"q8-b", "15", "blue", "x"}, {"q8-c", "25", "green", "q8 \"q8's\""}, {"x8-z", "30", "green", "x"}};
            for (String[] item : items) {
                ch.create("/t:test/item{%s}", item[0]);
                ch.setElem(item[1], "/t:test/item{%s}/count", item[0]);
                ch.setElem(item[2], "/t:test/item{%s}/color", item[0]);
                ch.setElem(item[3], "/t:test/item{%s}/tags", item[0]);
                ch.create("/t:test/item{%s}/options", item[0]);
                ch.setElem(item[1] + "00", "/t:test/item{%s}/options/mtu", item[0]);
            }
            ch.create("/t:test/link{q8 1}");
            ch.setElem("one", "/t:test/link{q8 1}/label");
            ch.commit();
        }
    }

    private static List<String> col(List<Map<String, ConfObject>> rows, String column) {
        return rows.stream().map(r -> String.valueOf(r.get(column))).collect(Collectors.toList());
    }

    private static FluentQuery items() {
        return new FluentQuery().from("/t:test/item").select("name");
    }

    /** J8: from + select + where chain + descending sort, run on its own channel. */
    @Test
    void query() {
        FluentQuery q = items().select("count");
        q.where().startsWith("name", "q8-").and().gt("count", "10");
        q.setSortOrder("count");
        q.setDescending();
        List<Map<String, ConfObject>> rows = q.run();
        assertEquals(List.of("q8-c", "q8-b"), col(rows, "name"));
        assertEquals(new ConfUInt32(25), rows.get(0).get("count"));
    }

    /** J8: a scope groups the or; append adds a step with its own predicate; quoted literals. */
    @Test
    void chain() {
        FluentQuery q = new FluentQuery().from("/t:test/item").select("../name");
        q.where().startsWith("name", "q8-").and().startScope().eq("name", "q8-a").or().neq("color", "red").endScope()
                .append("options").where().gt("mtu", "1000");
        assertEquals(List.of("q8-b", "q8-c"), col(q.run(), "../name"));
        q = items();
        q.where().eq("tags", "q8's");
        assertEquals(List.of("q8-a"), col(q.run(), "name"));
        q = items();
        q.where().contains("tags", "q8 \"q8's\"");
        assertEquals(List.of("q8-c"), col(q.run(), "name"));
    }

    /** J8: contains(term, leafs) ORs the leafs; page index 2 starts at the second row, batch size does not cap. */
    @Test
    void containsAndPaging() {
        FluentQuery q = new FluentQuery(1, 2).from("/t:test/item").select("name").contains("q8's", "name", "tags");
        q.setSortOrder("name");
        q.setDescending();
        assertEquals(List.of("q8-a"), col(q.run(), "name"));
        q = new FluentQuery(1, 2).from("/t:test/item").select("name");
        q.where().startsWith("name", "q8-");
        assertEquals(List.of("q8-b", "q8-c"), col(q.run(), "name"));
    }

    /** J8: nodeSet takes a keypath with a compound key; from refuses an entry. */
    @Test
    void nodeSetAndFrom() {
        assertEquals(List.of("one"), col(new FluentQuery().nodeSet("/t:test/link{q8 1}").select("label").run(), "label"));
        assertThrows(IllegalArgumentException.class, () -> new FluentQuery().from("/t:test/item{q8-a}"));
    }

    /** J8: run(channel) and run(DpTrans) read the caller's transaction, uncommitted writes included. */
    @Test
    void runInCallersTransaction() throws Exception {
        FluentQuery q = items();
        q.where().eq("name", "q8-new");
        try (MaapiChannel ch = new MaapiChannel()) {
            ch.create("/t:test/item{q8-new}");
            assertEquals(List.of("q8-new"), col(q.run(ch), "name"));
            assertEquals(List.of("q8-new"), col(q.run(new DpTrans(ch.getTransactionId(), new DpUserInfo(1))), "name"));
            assertEquals(List.of(), q.run());
        }
    }
}
