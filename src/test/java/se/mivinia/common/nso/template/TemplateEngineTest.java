package se.mivinia.common.nso.template;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;
import com.tailf.ncs.template.TemplateVariables;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.path.MaapiWriter;

/** Config templates, {@code MaapiChannel.applyTemplate} parsed by TemplateEngine and written. */
class TemplateEngineTest {

	private static String file(String name) {
		// A path in the file system, so the templates must lie in a directory, not inside a jar.
		return TemplateEngineTest.class.getResource("/templates/" + name).getPath();
	}

	/**
	 * Name and value pairs; an odd count throws ArrayIndexOutOfBoundsException, no arguments give
	 * empty variables.
	 */
	private static TemplateVariables vars(String... pairs) {
		TemplateVariables v = new TemplateVariables();
		for (int i = 0; i < pairs.length; i += 2)
			v.setProperty(pairs[i], pairs[i + 1]);
		return v;
	}

	private static void apply(ConfPath base, String file, TemplateVariables v, boolean shared) throws Exception {
		try (MaapiChannel channel = new MaapiChannel()) {
			channel.applyTemplate(base, file(file), v, shared, false);
		}
	}

	/** engine-items.xml applied with NAME=name, MTU=1500 and ON set, OFF not (checked when whenOff). */
	private static void assertItems(String name, boolean whenOff) throws Exception {
		try (MaapiChannel channel = new MaapiChannel()) {
			Map<String, ConfValue> m = channel.getValues("/t:test/item{" + name + "}", "count", "options/mtu", "big");
			assertEquals(new ConfUInt32(5), m.get("count"));
			assertEquals(new ConfUInt32(1500), m.get("options/mtu"));
			assertNull(m.get("big"));
			assertTrue(channel.exists("/t:test/item{%s}/flag", name));
			assertEquals(new ConfUInt32(7), channel.getElem("/t:test/item{%s}/count", name + "-on"));
			if (whenOff)
				assertFalse(channel.exists("/t:test/item{%s}", name + "-off"));
		}
	}

	/** Keys, nested container, empty leaf, {$VAR} and when (present, absent), committed. */
	@Test
	void appliesTemplate() throws Exception {
		// ON is set, to any value; OFF is left unset, so its entry must be missing.
		apply(null, "engine-items.xml", vars("NAME", "tpl-a", "MTU", "1500", "ON", "x"), false);
		assertItems("tpl-a", true);
	}

	/** Shared write (createShared) writes the same config through the template's compile, when included. */
	@Test
	void appliesTemplateShared() throws Exception {
		apply(null, "engine-items.xml", vars("NAME", "tpl-s", "MTU", "1500", "ON", "x"), true);
		assertItems("tpl-s", true);
	}

	/** A list entry holding a second container after its first one. */
	@Test
	void writesEntryWithTwoContainers() throws Exception {
		apply(null, "engine-containers.xml", vars("NAME", "tpl-c"), false);
		try (MaapiChannel channel = new MaapiChannel()) {
			Map<String, ConfValue> m = channel.getValues("/t:test/item{tpl-c}", "options/mtu", "udp/udp-port");
			assertEquals(new ConfUInt32(1), m.get("options/mtu"));
			assertEquals(new ConfUInt32(5), m.get("udp/udp-port"));
		}
	}

	/** A list entry's key is compiled once, on every compile of the same tree. */
	@Test
	void compilesKeyOnce() throws Exception {
		// One writer compiled twice: the second compile must not add the key leaf again.
		MaapiTemplateWriter test = MaapiTemplateWriter.goAs("t", "test");
		test.go("item").elem("tpl-k").set("count", "1");
		try (MaapiChannel channel = new MaapiChannel()) {
			for (int i = 0; i < 2; i++)
				assertEquals(1, Arrays.stream(test.compile(channel)).filter(p -> p.getTag().equals("name")).count());
		}
	}

	/** A false when skips its own entry only, not the next sibling entry. */
	@Test
	void whenStaysOnItsOwnEntry() throws Exception {
		apply(null, "engine-when-sibling.xml", vars("NAME", "tpl-ws"), false);
		try (MaapiChannel channel = new MaapiChannel()) {
			assertTrue(channel.exists("/t:test/item{tpl-ws}"));
			assertFalse(channel.exists("/t:test/item{tpl-ws-off}"));
		}
	}

	/** A false when on a container leaves the container out, the rest of its entry written. */
	@Test
	void whenOnContainer() throws Exception {
		apply(null, "engine-when-container.xml", vars("NAME", "tpl-wc"), false);
		try (MaapiChannel channel = new MaapiChannel()) {
			assertEquals(new ConfUInt32(2), channel.getElem("/t:test/item{tpl-wc}/count"));
			assertFalse(channel.exists("/t:test/item{tpl-wc}/options"));
		}
	}

	/** A child's true when does not write below its parent's false when. */
	@Test
	void falseWhenCoversItsSubtree() throws Exception {
		apply(null, "engine-when-nested.xml", vars("NAME", "tpl-wn", "ON", "x"), false);
		try (MaapiChannel channel = new MaapiChannel()) {
			assertFalse(channel.exists("/t:test/item{tpl-wn}"));
		}
	}

	/** tag: delete, replace, nocreate (missing and existing), create; create of an existing entry throws. Shared too. */
	@Test
	void appliesTags() throws Exception {
		for (boolean shared : new boolean[] { false, true }) {
			// A name per pass, so the shared pass does not meet the entries of the first.
			String name = "tpl-tag-" + shared;
			MaapiWriter list = MaapiWriter.goAs(true, "t", "test").go("item");
			// Three entries with count 1 and color red: replace shows in color gone, nocreate on
			// an existing entry in count changed.
			for (String entry : new String[] { "-del", "-rep", "-old" })
				list.elem(name + entry).set("count", new ConfUInt32(1)).setEnum("color", "red");
			list.write();

			// Expected: -del deleted, -rep count 2 with color dropped, -missing not created, -old
			// count 4, -new created with 5.
			apply(null, "engine-tags.xml", vars("NAME", name), shared);
			try (MaapiChannel channel = new MaapiChannel()) {
				assertFalse(channel.exists("/t:test/item{%s}", name + "-del"), "shared=" + shared);
				assertEquals(new ConfUInt32(2), channel.getElem("/t:test/item{%s}/count", name + "-rep"));
				assertNull(channel.getElem("/t:test/item{%s}/color", name + "-rep"), "replaced, shared=" + shared);
				assertFalse(channel.exists("/t:test/item{%s}", name + "-missing"));
				assertEquals(new ConfUInt32(4), channel.getElem("/t:test/item{%s}/count", name + "-old"));
				assertEquals(new ConfUInt32(5), channel.getElem("/t:test/item{%s}/count", name + "-new"));
			}
			// -new now exists, so the second apply's create fails.
			assertThrows(TemplateEngineException.class, () -> apply(null, "engine-tags.xml", vars("NAME", name), shared));
		}
	}

	/** On a channel attached to a caller's (a service's) transaction, the owner's commit stores the config. */
	@Test
	void writesIntoServiceTransaction() throws Exception {
		try (MaapiChannel owner = new MaapiChannel()) {
			owner.startWriteTransaction();
			// Built from owner's Maapi and transaction id, it writes into that open transaction;
			// only owner commits.
			new MaapiChannel(owner.getMaapi(), owner.getTransactionId())
					.applyTemplate(new ConfPath("/t:test"), file("engine-base.xml"), vars("NAME", "tpl-svc"), false, false);
			owner.commit();
		}
		try (MaapiChannel channel = new MaapiChannel()) {
			assertEquals(new ConfUInt32(9000), channel.getElem("/t:test/item{tpl-svc}/options/mtu"));
		}
	}

	/** With a base path, the template's top element is written below it. */
	@Test
	void appliesBelowBasePath() throws Exception {
		// The template holds item, so with base /t:test it lands at /t:test/item.
		apply(new ConfPath("/t:test"), "engine-base.xml", vars("NAME", "tpl-b"), false);
		try (MaapiChannel channel = new MaapiChannel()) {
			assertEquals(new ConfUInt32(9000), channel.getElem("/t:test/item{tpl-b}/options/mtu"));
		}
	}

	/** A caller's own write transaction is written into and left for the caller to commit. */
	@Test
	void leavesCallersTransaction() throws Exception {
		for (boolean shared : new boolean[] { false, true }) {
			String name = "tpl-t-" + shared;
			// other reads outside the write transaction, so the entry must be missing there.
			try (MaapiChannel channel = new MaapiChannel(); MaapiChannel other = new MaapiChannel()) {
				channel.startWriteTransaction();
				channel.applyTemplate(new ConfPath("/t:test"), file("engine-base.xml"), vars("NAME", name), shared, false);
				assertTrue(channel.exists("/t:test/item{%s}", name), "own transaction, shared=" + shared);
				assertFalse(other.exists("/t:test/item{%s}", name), "not committed, shared=" + shared);
			}
		}
	}

	/** An unknown element, and a list entry without its key (at its end or before a container). */
	@Test
	void refusesWhatTheSchemaCannotPlace() {
		// Each file on its own; the file name is the failure message.
		for (String f : new String[] { "engine-unknown.xml", "engine-nokey.xml", "engine-nokey-nested.xml" })
			assertThrows(TemplateEngineException.class, () -> apply(null, f, vars(), false), f);
	}
}
