package se.mivinia.common.nso.template;

import static org.junit.jupiter.api.Assertions.*;

import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;
import com.tailf.ncs.template.TemplateVariables;

import java.util.Map;

import org.junit.jupiter.api.Test;

import se.mivinia.common.nso.channel.MaapiChannel;

/** J13: config templates, {@code MaapiChannel.applyTemplate} parsed by TemplateEngine and written. */
class TemplateEngineTest {

	private static String file(String name) {
		return TemplateEngineTest.class.getResource("/templates/" + name).getPath();
	}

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

	/** J13: keys, nested container, empty leaf, {$VAR} and when (present, absent), committed. */
	@Test
	void appliesTemplate() throws Exception {
		apply(null, "engine-items.xml", vars("NAME", "tpl-a", "MTU", "1500", "ON", "x"), false);
		assertItems("tpl-a", true);
	}

	/** Shared write (createShared) writes the same config; the shared path does not evaluate when. */
	@Test
	void appliesTemplateShared() throws Exception {
		apply(null, "engine-items.xml", vars("NAME", "tpl-s", "MTU", "1500", "ON", "x"), true);
		assertItems("tpl-s", false);
	}

	/** With a base path, the template's top element is written below it. */
	@Test
	void appliesBelowBasePath() throws Exception {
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
		for (String f : new String[] { "engine-unknown.xml", "engine-nokey.xml", "engine-nokey-nested.xml" })
			assertThrows(TemplateEngineException.class, () -> apply(null, f, vars(), false), f);
	}
}
