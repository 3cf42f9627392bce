/*
 * Checks ConfXMLTree against flat ConfXMLParam arrays. The same array is built once with
 * ConfXMLParamFactory and once with ConfXMLTree.Factory. It is parsed into a tree, looked up by
 * tag paths and written back with one namespace. Both rebuilt arrays are compared to the original
 * through a readable description of each param. Further tests cover tag mapping and filtering,
 * lookups of the wrong kind, and start/stop sequences that do not balance.
 */
package se.mivinia.common.nso.util;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** ConfXMLParam trees. */
class ConfXMLTreeTest {

    /**
     * Passed both to the factories and to toConfXMLParam, so the rebuilt params carry the same
     * namespace as the original ones.
     */
    private static final String NS = "urn:stand-in:test";
    private static final ConfObject A = new ConfBuf("a");
    private static final ConfObject MTU = new ConfUInt32(1500);
    private static final ConfObject PORT = new ConfUInt32(53);

    private static ConfXMLParam[] params() {
        return new ConfXMLParamFactory(NS).value("name", A).value("count", null)
                .container("options", new ConfXMLParamFactory(NS).value("mtu", MTU))
                .container("udp", new ConfXMLParamValue(NS, "udp-port", PORT)).done();
    }

    /**
     * Compares params by kind, namespace, tag and value in order, so two arrays built separately
     * can be checked with one assertEquals.
     */
    private static List<String> describe(ConfXMLParam[] params) {
        List<String> list = new ArrayList<>();
        for (ConfXMLParam p : params)
            list.add(p.getClass().getSimpleName() + ' ' + p.getNamespace() + ' ' + p.getTag() + ' ' + p.getValue());
        return list;
    }

    /**
     * Lists the tags of the entries the tree's forEach visits, in order.
     */
    private static List<String> tags(ConfXMLTree tree) {
        List<String> list = new ArrayList<>();
        tree.forEach(e -> list.add(e.tag));
        return list;
    }

    /** Array -> tree -> array, and a Factory built tree gives the same array. */
    @Test
    void roundTrip() {
        ConfXMLParam[] params = params();
        assertEquals(7, params.length);
        ConfXMLTree tree = ConfXMLTree.fromConfXMLParam(params);
        assertEquals(A, tree.getValue("name"));
        assertEquals(MTU, tree.getValue("options", "mtu"));
        assertEquals(PORT, tree.getEntry("udp", "udp-port").value);
        // getTreeWith finds the subtree holding the leaf udp-port with value 53; assertSame shows
        // it is the very object getTree returns.
        assertSame(tree.getTree("udp"), tree.getTreeWith("udp-port", PORT));
        assertEquals(describe(params), describe(tree.toConfXMLParam(NS)));

        // The udp entry is taken from the parsed tree, while options is built fresh, so both kinds
        // of entry go through buildConfig.
        ConfXMLTree.Factory root = new ConfXMLTree.Factory().add("name", A).add("count", (ConfObject) null)
                .add("options", new ConfXMLTree.Factory().add("mtu", MTU)).add("udp", tree.getEntry("udp"));
        assertEquals(describe(params), describe(ConfXMLTree.Factory.buildConfig(root).build().toConfXMLParam(NS)));
    }

    /** mapTags maps every level, removeByTag and filterByTag keep order, lookups of the wrong kind give null. */
    @Test
    void mappersFiltersAndMisses() {
        ConfXMLTree tree = ConfXMLTree.fromConfXMLParam(params());
        // Both levels are upper-cased, so the nested leaf is reached only as OPTIONS then MTU.
        assertEquals(MTU, tree.mapTags(String::toUpperCase).getValue("OPTIONS", "MTU"));
        assertEquals(List.of("name", "udp"), tags(tree.removeByTag("options")));
        assertEquals(List.of("options"), tags(tree.filterByTag("options")));
        // getValue on a container and getTree on a leaf give null rather than throwing.
        assertNull(tree.getValue("options"));
        assertNull(tree.getTree("name"));
        assertNull(tree.getEntry("name", "mtu"));
        assertNull(tree.getValue("nothing", "mtu"));
        assertNull(tree.getTreeWith("udp-port", MTU));
    }

    /** An unbalanced array is refused: a start without its stop, a stray stop, a stop of another tag. */
    @Test
    void unbalancedArrays() {
        ConfXMLParam start = new ConfXMLParamStart(NS, "options");
        ConfXMLParam value = new ConfXMLParamValue(NS, "mtu", MTU);
        // A start with no stop after it.
        assertThrows(IllegalArgumentException.class, () -> ConfXMLTree.fromConfXMLParam(start, value));
        // A stop with no start before it.
        assertThrows(IllegalArgumentException.class, () -> ConfXMLTree.fromConfXMLParam(value, new ConfXMLParamStop(NS, "options")));
        // A stop whose tag (udp) is not the open one (options).
        assertThrows(IllegalArgumentException.class,
                () -> ConfXMLTree.fromConfXMLParam(start, value, new ConfXMLParamStop(NS, "udp")));
    }
}
