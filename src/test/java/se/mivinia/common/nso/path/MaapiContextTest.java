/*
 * Tests how a MaapiContext path picks its channel for reads and writes. A call can use the default
 * channel set on the path, a numbered channel registered on it, or a MaapiChannel passed directly.
 * Two channels with separate uncommitted transactions show which one a call went through.
 */
package se.mivinia.common.nso.path;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfUInt32;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.util.ConfXMLTree;

/** Path contexts. */
class MaapiContextTest {

    /** newElem, newSharedElem, setValues, getValues, exists and delete act through the channel chosen: default or numbered. */
    @Test
    void channelsOfAPath() throws Exception {
        String ns = "urn:stand-in:test";
        try (MaapiChannel main = new MaapiChannel(); MaapiChannel second = new MaapiChannel()) {
            // The default channel is set on the list node, and channel 2 is registered on the
            // context-a entry.
            MaapiContext items = MaapiContext.goAs(true, "t", "test").go("item").setDefaultChannel(main);
            items.elem("context-a").setChannel(2, second);
            MaapiContext a = items.newElem("context-a");
            // newSharedElem returns the same instance that newElem created for that key.
            assertSame(a, items.newSharedElem("context-a"));
            a.setValues(main, new ConfXMLTree.Factory().add("count", new ConfUInt32(3)), ns);
            assertTrue(a.exists());
            // exists(2) asks the second channel, which does not see main's uncommitted write.
            assertFalse(a.exists(2));
            assertEquals(Map.of("count", new ConfUInt32(3)), a.getValues(main, new String[]{"count"}));

            MaapiContext b = items.newSharedElem(2, "context-b");
            b.setValues(2, new ConfXMLTree.Factory().add("count", new ConfUInt32(4)), ns);
            assertEquals(new ConfUInt32(4), b.getValues(2, new String[]{"count"}).get("count"));
            // b was written through channel 2, so exists() on the default channel main is false,
            // and after delete(2) it is gone from channel 2 as well.
            assertFalse(b.exists());
            b.delete(2);
            assertFalse(b.exists(2));
        }
    }

    /** An unknown channel id, a missing default channel and create without a key throw. */
    @Test
    void refusedChannels() {
        MaapiContext items = MaapiContext.goAs(true, "t", "test").go("item");
        // No default channel was set, so asking for it is refused.
        assertThrows(IllegalArgumentException.class, items::getDefaultChannel);
        items.setChannel(1, null);
        // Only channel 1 is registered, even though it is null, so id 2 is unknown and refused.
        assertThrows(IllegalArgumentException.class, () -> items.elem("context-x").exists(2));
        // items is the list node with no key, so create is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> items.create(1));
    }
}
