/*
 * Checks that list keys come back in store order and typed from the schema, through both
 * strategies chosen by the static flag QUERY_LIST_KEYS. It also checks that iterateListKeys
 * returns entry paths of the same class as the list path passed in. Because the flag is static and
 * shared, each test that changes it saves it first and restores it in finally. Only this class's
 * keys are compared, so entries made by other tests do not matter.
 */
package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.path.MaapiPath;
import se.mivinia.common.nso.path.MaapiReader;
import se.mivinia.common.nso.path.MaapiWriter;

/** List keys, the query way and the cursor way. */
class ListKeysTest {

    @BeforeAll
    static void store() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // Created in the order c, a, b, which is not sorted, so a result in store order can be
            // told apart from a sorted one.
            for (String name : new String[]{"lk-c", "lk-a", "lk-b"}) {
                ch.create("/t:test/item{%s}", name);
            }
            // A compound key of a string and a number; 2 is created before 1 so that store order
            // is visible here too.
            ch.create("/t:test/link{lk 2}");
            ch.create("/t:test/link{lk 1}");
            ch.create("/t:test/mode{slow}");
            ch.commit();
        }
    }

    /**
     * Keeps, in their original order, only the keys whose braced text starts with "{lk" or is
     * "{slow}".
     */
    private static List<String> mine(List<ConfKey> keys) {
        List<String> out = new ArrayList<>();
        keys.stream().map(ConfKey::toString).filter(k -> k.startsWith("{lk") || k.equals("{slow}")).forEach(out::add);
        return out;
    }

    /** Every key of a list in store order, typed from the schema (compound, enumeration), both ways. */
    @Test
    void keysByQueryAndByCursor() throws Exception {
        // Saved so the finally block can restore the shared flag for later tests.
        boolean saved = MaapiChannel.QUERY_LIST_KEYS;
        try (MaapiChannel ch = new MaapiChannel()) {
            for (boolean query : new boolean[]{true, false}) {
                MaapiChannel.QUERY_LIST_KEYS = query;
                assertEquals(List.of("{lk-c}", "{lk-a}", "{lk-b}"), mine(ch.getListKeys("/t:test/item")), "query " + query);
                List<ConfKey> links = ch.getListKeys("/t:test/link");
                assertEquals(List.of("{lk 2}", "{lk 1}"), mine(links));
                // The expected key is built from ConfBuf and ConfUInt32 parts, so the check passes
                // only if the second key part is typed as a number, not as text.
                assertTrue(links.contains(new ConfKey(new ConfObject[]{new ConfBuf("lk"), new ConfUInt32(1)})));
                assertEquals(List.of("{slow}"), mine(ch.getListKeys("/t:test/mode")));
            }
        } finally {
            MaapiChannel.QUERY_LIST_KEYS = saved;
        }
    }

    /** iterateListKeys gives an entry path of the caller's kind per key. */
    @Test
    void iterateListKeys() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // Records the class name followed by the keypath, so one string shows both the path
            // kind and the entry; only "{lk" entries are kept.
            Function<Iterable<? extends MaapiPath>, List<String>> paths = it -> {
                List<String> out = new ArrayList<>();
                it.forEach(p -> { if (p.asKeyPath().contains("{lk")) out.add(p.getClass().getSimpleName() + p.asKeyPath()); });
                return out;
            };
            assertEquals(List.of("MaapiPath/t:test/link{lk 2}", "MaapiPath/t:test/link{lk 1}"),
                    paths.apply(ch.iterateListKeys(MaapiPath.goAs("t", "test").go("link"))));
            assertEquals(List.of("MaapiReader/t:test/item{lk-c}", "MaapiReader/t:test/item{lk-a}", "MaapiReader/t:test/item{lk-b}"),
                    paths.apply(ch.iterateListKeys(MaapiReader.goAs("t", "test").go("item"))));
            // Only the first writer entry is checked; it is lk-c, the first item in store order.
            assertEquals("MaapiWriter/t:test/item{lk-c}",
                    paths.apply(ch.iterateListKeys(MaapiWriter.goAs("t", "test").go("item"))).get(0));
        }
    }

    /** A path that is no list is refused. */
    @Test
    void nonListRefused() throws Exception {
        boolean saved = MaapiChannel.QUERY_LIST_KEYS;
        try (MaapiChannel ch = new MaapiChannel()) {
            // The query way refuses a non-list with IllegalArgumentException; the cursor way, set
            // just below, fails with MaapiChannelException instead.
            assertThrows(IllegalArgumentException.class, () -> ch.getListKeys("/t:settings"));
            MaapiChannel.QUERY_LIST_KEYS = false;
            assertThrows(MaapiChannelException.class, () -> ch.getListKeys("/t:settings"));
        } finally {
            MaapiChannel.QUERY_LIST_KEYS = saved;
        }
    }
}
