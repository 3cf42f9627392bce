/*
 * Tests ModelUtil's Navu lookups of devices, their device type, services and root containers, and
 * a MaapiChannel built on another channel's NavuContext. A @BeforeAll step commits three devices
 * that differ in device type, plus one service, for the tests to read. Each test opens its own
 * channels. The last test shows that the shared channel writes in the owner's transaction, which
 * disappears when the owner closes without committing.
 */
package se.mivinia.common.nso.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfKey;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;
import com.tailf.navu.NavuContainer;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.channel.MaapiChannelException;
import se.mivinia.common.nso.path.MaapiContext;
import se.mivinia.common.nso.query.Query;

/** Navu model helpers. */
class ModelUtilTest {

    /**
     * Keypath template for a device; create and setElem fill %s from their trailing arguments.
     */
    private static final String DEV = "/ncs:devices/device{%s}";

    @BeforeAll
    static void devices() throws Exception {
        try (MaapiChannel ch = new MaapiChannel()) {
            ch.create(DEV, "nv-nc");
            ch.create(DEV, "nv-cli");
            ch.create(DEV, "nv-none");
            ch.setElem("10.0.0.1", DEV + "/address", "nv-nc");
            ch.setElem(new ConfUInt32(830), DEV + "/port", "nv-nc");
            // nv-nc gets the netconf type through an empty value, nv-cli gets a cli container with
            // a ned-id, and nv-none gets no type, so getDeviceType has one case of each kind.
            ch.setElem("", DEV + "/device-type/netconf", "nv-nc");
            ch.create(DEV + "/device-type/cli", "nv-cli");
            ch.setElem("nv-ned", DEV + "/device-type/cli/ned-id", "nv-cli");
            ch.create("/ncs:services/service{%s}", "nv-s");
            // Committing lets the channels opened by the tests see these entries.
            ch.commit();
        }
    }

    /** A stored device, its netconf type and leaves; close closes the channel. */
    @Test
    void findsStoredDevice() throws Exception {
        // The channel is kept outside try-with-resources so the test can check its socket after
        // ModelUtil is closed.
        MaapiChannel ch = new MaapiChannel();
        ModelUtil util = new ModelUtil(ch);
        NavuContainer dev = util.getDevice("nv-nc");
        assertEquals("/ncs:devices/device{nv-nc}", dev.getKeyPath());
        assertEquals("netconf", util.getDeviceType(dev));
        // The static getValues reads leafs relative to a NavuContainer, keyed by leaf name, with
        // null for the unset authgroup.
        Map<String, ConfValue> v = MaapiChannel.getValues(dev, "address", "port", "authgroup");
        assertEquals(new ConfBuf("10.0.0.1"), v.get("address"));
        assertEquals(new ConfUInt32(830), v.get("port"));
        assertNull(v.get("authgroup"));
        util.close();
        // Closing ModelUtil closes the channel it was given, as its closed socket shows.
        assertTrue(ch.getMaapi().getSocket().isClosed());
    }

    /** ConfKey, missing and bad keys, cli ned-id, no type, service, properties, aaa, nacm. */
    @Test
    void lookupsAndTypes() throws Exception {
        try (ModelUtil util = new ModelUtil(new MaapiChannel())) {
            // A ConfKey holding the name as a ConfBuf finds the device just as the plain string
            // does.
            NavuContainer cli = util.getDevice(new ConfKey(new ConfObject[]{new ConfBuf("nv-cli")}));
            assertEquals("nv-ned", util.getDeviceType(cli));
            // A missing device gives null, while a key of an unsupported type such as an Integer
            // is refused with IllegalArgumentException.
            assertNull(util.getDevice("nv-missing"));
            assertThrows(IllegalArgumentException.class, () -> util.getDevice(5));
            // A device with no device type makes getDeviceType throw NoSuchFieldException.
            assertThrows(NoSuchFieldException.class, () -> util.getDeviceType(util.getDevice("nv-none")));
            assertEquals("/ncs:services/service{nv-s}", util.getService("nv-s").getKeyPath());
            assertEquals("/ncs:services/properties", util.getPropertiesContainer().getKeyPath());
            assertEquals("/aaa:aaa", util.getAaaContainer().getKeyPath());
            assertEquals("/nacm:nacm", util.getNacmContainer().getKeyPath());
        }
    }

    /** A channel on a NavuContext shares the transaction: its write is seen before commit; it can't
     * commit or close the socket. */
    @Test
    void navuContextSharesTransaction() throws Exception {
        try (MaapiChannel owner = new MaapiChannel()) {
            owner.startWriteTransaction();
            // The shared channel is built on the owner's NavuContext, so its writes go into the
            // owner's open write transaction.
            MaapiChannel shared = new MaapiChannel(owner.getNavuContext());
            shared.create(DEV, "nv-new");
            shared.setElem("10.0.0.2", DEV + "/address", "nv-new");
            // The owner reads the shared channel's uncommitted address, so both use one
            // transaction.
            assertEquals(new ConfBuf("10.0.0.2"), owner.getElem(DEV + "/address", "nv-new"));
            assertEquals("10.0.0.2", MaapiContext.goAs(true, "ncs", "devices").go("device").elem("nv-new")
                    .asNavuContainer(owner).leaf("address").valueAsString());
            // A Query run on the owner's NavuContext also finds the uncommitted device.
            assertTrue(new Query().from("/ncs:devices/device").select("name").run(owner.getNavuContext())
                    .stream().anyMatch(r -> new ConfBuf("nv-new").equals(r.get("name"))));
            // The shared channel does not own the transaction, so commit fails with
            // MaapiChannelException.
            assertThrows(MaapiChannelException.class, shared::commit);
            shared.close();
            // Closing the shared channel leaves the owner's socket open.
            assertFalse(owner.getMaapi().getSocket().isClosed());
        }
        try (MaapiChannel fresh = new MaapiChannel()) {
            // The owner closed without committing, so a fresh channel does not see nv-new.
            assertFalse(fresh.exists(DEV, "nv-new"));
        }
    }
}
