package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfXMLParam;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.path.MaapiReader;
import se.mivinia.common.nso.path.MaapiWriter;

/** Actions. */
class ActionTest {

    /** requestAction sends the writer's input and returns the reply as a locked reader. */
    @Test
    void requestAction() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            // Targets the action ping below entry ac-1, with input count 3.
            MaapiWriter ping = MaapiWriter.goAs("t", "test").go("item").elem("ac-1").go("ping").set("count", new ConfUInt32(3));
            MaapiReader reply = ch.requestAction(ping);
            assertTrue(reply.isReadOnly());
            // The reply reader sits at the action's path.
            assertEquals("/t:test/item{ac-1}/ping", reply.asKeyPath());
            assertEquals(new ConfUInt32(3), reply.get("count"));
            // A leaf absent from the reply reads as null.
            assertNull(reply.get("result"));
        }
    }

    /** An element that is no action is refused, by requestAction and by the host through requestActionTh. */
    @Test
    void nonActionRefused() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            MaapiWriter entry = MaapiWriter.goAs("t", "test").go("item").elem("ac-1");
            assertThrows(MaapiChannelException.class, () -> ch.requestAction(entry));
            // Passes an empty input array with the key as format argument; the host refuses the
            // entry.
            assertThrows(MaapiChannelException.class, () -> ch.requestActionTh(new ConfXMLParam[0], "/t:test/item{%s}", "ac-1"));
        }
    }
}
