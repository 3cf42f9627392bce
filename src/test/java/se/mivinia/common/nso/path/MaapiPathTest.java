package se.mivinia.common.nso.path;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfUInt32;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.schema.SchemaException;

/** Build and parse paths. */
class MaapiPathTest {

    private static final String LABEL = "/t:test/link{x 5}/label";

    /** A built path, its keypath string and its ConfPath give the same path, keys typed from the schema. */
    @Test
    void buildAndParse() throws Exception {
        // Key strings are typed from the schema: "5" becomes a ConfUInt32 for link's second key.
        MaapiWriter built = MaapiWriter.goAs("t", "test").go("link").elem("x", "5").go("label");
        ConfKey key = new ConfKey(new ConfObject[]{new ConfBuf("x"), new ConfUInt32(5)});
        assertEquals(LABEL, built.asKeyPath());
        assertEquals(List.of(key), built.getKeys());
        assertArrayEquals(key.elements(), built.asKeyList());
        // asTag drops the keys.
        assertEquals("/t:test/link/label", built.asTag());
        // asTemplate puts one %s per key; the true form uses %x instead.
        assertEquals("/t:test/link{%s %s}/label", built.asTemplate());
        assertEquals("/t:test/link{%x %x}/label", built.asTemplate(true));
        assertArrayEquals(new ConfPath(LABEL).getKP(), built.asKP());
        // getParent with a tag finds the nearest ancestor of that tag; from label that is the link
        // entry.
        assertSame(built.getParent(), built.getParent("link"));
        // With true it goes one level higher, to the link node above the entry.
        assertSame(built.getParent().getParent(), built.getParent("link", true));

        ConfPath confPath = new ConfPath(LABEL);
        // Parsing a string or a ConfPath, through each path class, must give the same keypath and
        // typed keys.
        for (MaapiPath parsed : new MaapiPath[]{MaapiPath.fromPath(LABEL), MaapiPath.fromPath(confPath),
                MaapiContext.fromPath(confPath), MaapiReader.fromPath(confPath), MaapiWriter.fromPath(confPath)}) {
            assertEquals(LABEL, parsed.asKeyPath());
            assertEquals(built.getKeys(), parsed.getKeys());
        }
    }

    /** Leaf and list-node forms: asKP(leaf) puts the leaf first, a list node has no key template. */
    @Test
    void leafAndListNodeForms() throws Exception {
        MaapiPath entry = MaapiPath.goAs("t", "test").go("link").elem("x", "5");
        // ConfPath kp arrays hold the leaf first, and asKP(leaf) must match that order.
        assertArrayEquals(new ConfPath(LABEL).getKP(), entry.asKP("label"));
        // A leaf not in the schema gives null, not an exception.
        assertNull(entry.asKP("nothing"));
        // The list node above an entry has no braces in its template.
        assertEquals("/t:test/link", entry.getParent().asTemplate());
        assertEquals("/t:test/link{x 5}/label", entry.asKeyPath("label"));
    }

    /** An empty path holds several roots, and going twice to a root adds no second child. */
    @Test
    void emptyPathWithSeveralRoots() {
        // goEmpty gives a rootless path that can hold several top nodes.
        MaapiContext empty = MaapiContext.goEmpty();
        MaapiContext test = empty.go("t", "test");
        MaapiContext devices = empty.go("ncs", "devices");
        // go to an existing child returns that child, so the count stays 2.
        assertSame(test, empty.go("t", "test"));
        assertEquals(2, empty.getChildren().size());
        assertEquals("/t:test/item{a}", test.go("item").elem("a").asKeyPath());
        assertEquals("/ncs:devices/device{d1}/address", devices.go("device").elem("d1").asKeyPath("address"));
    }

    /** Wrong key count or key value, elem on a container, go past a list, a keypath starting with a key. */
    @Test
    void refusedPaths() {
        MaapiPath link = MaapiPath.goAs("t", "test").go("link");
        // link has two keys, so one alone is refused.
        assertThrows(IllegalArgumentException.class, () -> link.elem("x"));
        // "five" can't be typed as the numeric key, so the schema lookup throws.
        assertThrows(SchemaException.class, () -> link.elem("x", "five"));
        // link is the list node; go needs an entry picked with elem first.
        assertThrows(IllegalStateException.class, () -> link.go("label"));
        // elem on the test container, which is not a list, is refused.
        assertThrows(IllegalStateException.class, () -> link.getParent().elem("x"));
        assertThrows(IllegalStateException.class, () -> link.getParent("nothing"));
        // A kp holding only a key, with no tag above it, can't be parsed.
        assertThrows(MaapiPathException.class,
                () -> MaapiPath.fromPath(new ConfObject[]{new ConfKey(new ConfObject[]{new ConfBuf("x")})}));
    }
}
