/*
 * Tests ModelWrapper's value cache. The Item subclass reads typed leafs through the ViaCache
 * getters on a CountingChannel that counts getElem calls. The first read of each leaf reaches the
 * channel and later reads come from the cache, even after the stored value changes.
 * setElemViaCache updates both the channel and the cache. Also checks exists, deref of a leafref
 * and compareTo ordering.
 */
package se.mivinia.common.nso.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.Conf;
import com.tailf.conf.ConfBuf;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfList;
import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfUInt64;
import com.tailf.conf.ConfValue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** Model wrappers. */
class ModelWrapperTest {

    /** Counts the leaf reads that reach the channel. */
    static class CountingChannel extends MaapiChannel {
        /**
         * Counts only calls to getElem(String, Object...); reads made through any other channel
         * method are not counted.
         */
        int reads;

        @Override
        public ConfValue getElem(String fmt, Object... args) {
            reads++;
            return super.getElem(fmt, args);
        }
    }

    /**
     * Wraps one item entry; the keypath field used by the methods below is the string passed to
     * super.
     */
    static class Item extends ModelWrapper {
        Item(MaapiChannel channel, String name) {
            super(channel, "/t:test/item{" + name + "}");
        }

        List<Object> read() throws ConfException {
            // Reads seven leafs. mtu is given a default of -1L, which is returned because
            // options/mtu is never set, and tcp-port is read as a long, so the stored 80 becomes
            // 80L.
            return List.of(getStringValueViaCache(keypath + "/peer"), getIntValueViaCache(keypath + "/count"),
                    getLongValueViaCache(keypath + "/tcp-port"), getLongValueViaCache(-1L, keypath + "/options/mtu"),
                    getBigIntegerValueViaCache(keypath + "/big"), getEnumLabelViaCache(keypath + "/color"),
                    getLeafListViaCache(keypath + "/tags"));
        }

        void setCount(int count) {
            setElemViaCache(new ConfUInt32(count), keypath + "/count");
        }

        /**
         * deref follows the peer leafref and returns the keypaths of its targets.
         */
        ConfObject[][] peer() throws Exception {
            return deref(keypath + "/peer");
        }
    }

    /** Typed getters read each leaf once, a missing one too; setElemViaCache writes through; exists, deref and order. */
    @Test
    void readsOnceAndWritesThrough() throws Exception {
        try (CountingChannel channel = new CountingChannel()) {
            String a = "/t:test/item{wrapper-a}";
            channel.create("/t:test/item{wrapper-b}");
            channel.create(a);
            channel.setElem(new ConfBuf("wrapper-b"), a + "/peer");
            channel.setElem(new ConfUInt32(7), a + "/count");
            channel.setElem(new ConfUInt32(80), a + "/tcp-port");
            // The largest unsigned 64-bit value, which does not fit in a long, so the BigInteger
            // getter must return it whole.
            channel.setElem(new ConfUInt64(new BigInteger("18446744073709551615")), a + "/big");
            channel.setElem("green", a + "/color");
            channel.setElem(new ConfList(new ConfValue[]{new ConfBuf("x")}), a + "/tags");

            Item item = new Item(channel, "wrapper-a");
            List<Object> expected = List.of("wrapper-b", 7, 80L, -1L, new BigInteger("18446744073709551615"), "green",
                    new ConfList(new ConfValue[]{new ConfBuf("x")}));
            assertEquals(expected, item.read());
            // Seven leafs give seven reads, the missing mtu included, so a missing value is cached
            // as well.
            assertEquals(7, channel.reads);
            // The count is changed behind the cache; the second read still returns 7 and adds no
            // reads.
            channel.setElem(new ConfUInt32(8), a + "/count");
            assertEquals(expected, item.read());
            assertEquals(7, channel.reads);

            // setElemViaCache writes through: the cached read gives 9 and so does a direct getElem
            // on the channel.
            item.setCount(9);
            assertEquals(9, item.read().get(1));
            assertEquals(new ConfUInt32(9), channel.getElem(a + "/count"));

            assertTrue(item.exists());
            // exists is false for an entry that was never created.
            assertFalse(new Item(channel, "wrapper-none").exists());
            // The first target of peer is the name key of wrapper-b, the entry that peer names.
            assertEquals("/t:test/item{wrapper-b}/name", Conf.kpToString(item.peer()[0]));
            // compareTo orders wrapper-a before wrapper-b.
            assertTrue(item.compareTo(new Item(channel, "wrapper-b")) < 0);
        }
    }
}
