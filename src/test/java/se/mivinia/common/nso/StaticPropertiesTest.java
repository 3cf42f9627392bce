package se.mivinia.common.nso;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;

import com.tailf.conf.ConfUInt32;
import com.tailf.conf.ConfValue;


import org.junit.jupiter.api.Test;

import se.mivinia.common.TestSupport.Host;
import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.services.Services;

/** Static properties. */
class StaticPropertiesTest {

	private static final String TIMEOUT = "/t:settings/timeout";
	private static final String HITS = "/t:counters/hits";

	/** A config leaf with an alias and an oper leaf. */
	public static class Watched extends AbstractStaticProperties {
		@Override
		protected void addLeafs() {
			// This leaf is read back both by the alias "timeout" and by its path.
			addLeaf(TIMEOUT, "timeout");
			// Without an alias, the leaf is looked up by its path.
			addLeaf(HITS);
		}
	}

	/** A leaf of a list entry that does not exist when the component starts. */
	public static class EntryLeaf extends AbstractStaticProperties {
		@Override
		protected void addLeafs() {
			// The entry sp-new does not exist at start, so the value is null until it is created.
			addLeaf("/t:test/item{sp-new}/count", "count");
		}
	}

	/**
	 * A null value deletes the leaf. Each call commits on its own channel.
	 */
	private static void commit(String value, String path) throws Exception {
		try (MaapiChannel channel = new MaapiChannel()) {
			if (value == null)
				channel.delete(path);
			else
				channel.setElem(value, path);
			channel.commit();
		}
	}

	/** As a component: initial values after init, committed config and oper changes in getValue, and finish ends run and clears the map. */
	@Test
	void committedChangesShowInGetValue() throws Exception {
		// Committed before init, so 5 is an initial value rather than a change.
		commit("5", HITS);
		Watched properties = new Watched();
		Thread runner = new Thread(properties::run, "props-properties");
		try {
			properties.init();
			assertEquals(new ConfUInt32(30), properties.getValue("timeout"));
			assertEquals(new ConfUInt32(5), properties.getValue(HITS));
			// run starts only after the initial values are checked.
			runner.start();
			// Changes are committed only once run reports started.
			assertTrue(await(properties::isStarted));

			commit("45", TIMEOUT);
			commit("6", HITS);
			// The update arrives on the runner thread, hence the await; the failure message shows
			// the last value.
			assertTrue(await(() -> new ConfUInt32(45).equals(properties.getValue(TIMEOUT))), () -> "" + properties.getValue(TIMEOUT));
			assertTrue(await(() -> new ConfUInt32(6).equals(properties.getValue(HITS))), () -> "" + properties.getValue(HITS));
			assertEquals(new ConfUInt32(45), properties.getValue("timeout"));
		} finally {
			properties.finish();
			runner.join(5000);
			// Removes the committed 45 so later runs start from 30 again.
			commit(null, TIMEOUT);
		}
		assertFalse(runner.isAlive());
		// finish cleared the map, so even a known alias is refused.
		assertThrows(IllegalArgumentException.class, () -> properties.getValue("timeout"));
	}

	/** Started by NcsMain.main, a leaf below a list entry gets its value when the entry is created with it in one commit. */
	@Test
	void leafOfCreatedEntry() throws Exception {
		try (Host host = new Host(EntryLeaf.class)) {
			// This is the instance the host started, looked up by class.
			EntryLeaf properties = Services.get(EntryLeaf.class);
			assertTrue(await(properties::isStarted));
			assertNull(properties.getValue("count"));
			try (MaapiChannel channel = new MaapiChannel()) {
				channel.create("/t:test/item{sp-new}");
				channel.setElem(new ConfUInt32(7), "/t:test/item{sp-new}/count");
				channel.commit();
			}
			assertTrue(await(() -> new ConfUInt32(7).equals(properties.getValue("count"))), () -> "" + properties.getValue("count"));
		} finally {
			// Deletes the entry so the next run finds it absent, as the null check expects.
			commit(null, "/t:test/item{sp-new}");
		}
	}

	/** StaticProperties outside the framework: start fetches the initial values; unknown nodes, repeated aliases, unknown keys and leaves added after start are refused; stop clears. */
	@Test
	void refusesUnknownKeysAndLateLeaves() throws Exception {
		StaticProperties properties = new StaticProperties();
		properties.addLeaf(TIMEOUT, "limit");
		assertThrows(IllegalArgumentException.class, () -> properties.addLeaf("/t:settings/nothing"));
		// Refused for the repeated alias "limit", so title is not watched.
		assertThrows(IllegalArgumentException.class, () -> properties.addLeaf("/t:settings/title", "limit"));
		try {
			properties.start();
			assertEquals(new ConfUInt32(30), properties.getValue("limit"));
			assertThrows(IllegalArgumentException.class, () -> properties.getValue(HITS));
			assertThrows(IllegalArgumentException.class, () -> properties.getValue("/t:settings/title"),
					"the leaf refused for its repeated alias is watched");
			// After start the refusal is an IllegalStateException, not an
			// IllegalArgumentException.
			assertThrows(IllegalStateException.class, () -> properties.addLeaf(HITS));
		} finally {
			properties.stop();
		}
		// After stop the path is refused as well.
		assertThrows(IllegalArgumentException.class, () -> properties.getValue(TIMEOUT));
	}
}
