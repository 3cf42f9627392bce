/*
 * Tests applying a named template below a root path: one channel applies the template with
 * variables and commits, and a fresh channel reads the result back. An unknown template name makes
 * the call throw MaapiChannelException.
 */
package se.mivinia.common.nso.channel;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfUInt32;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** MaapiChannel.ncsApplyTemplate. */
class NcsTemplateTest {

    /** The host's named template, variables replaced, is merged below the root and committed. */
    @Test
    void ncsApplyTemplate() throws Exception {
        // The NAME and COUNT properties are the template variables; the checks below expect NAME
        // to become the list key nt-1 and COUNT the count leaf 7.
        Properties vars = new Properties();
        vars.setProperty("NAME", "nt-1");
        vars.setProperty("COUNT", "7");
        try (MaapiChannel ch = new MaapiChannel()) {
            ch.ncsApplyTemplate("nt-item", new ConfPath("/t:test"), vars, false, false);
            // Commit before the channel closes so that the second channel, with its own
            // transaction, sees the entry.
            ch.commit();
        }
        try (MaapiChannel ch = new MaapiChannel()) {
            assertEquals(new ConfUInt32(7), ch.getElem("/t:test/item{nt-1}/count"));
            // The mtu of 700 and the flag are checked as well, although no variable here names
            // them.
            assertEquals(new ConfUInt32(700), ch.getElem("/t:test/item{nt-1}/options/mtu"));
            assertTrue(ch.exists("/t:test/item{nt-1}/flag"));
            // The same call with a template name that does not exist must fail, not silently do
            // nothing.
            assertThrows(MaapiChannelException.class,
                    () -> ch.ncsApplyTemplate("nt-none", new ConfPath("/t:test"), vars, false, false));
        }
    }
}
