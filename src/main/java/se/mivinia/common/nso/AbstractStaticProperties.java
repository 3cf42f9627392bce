package se.mivinia.common.nso;

import com.tailf.cdb.Cdb;
import com.tailf.conf.ConfException;
import com.tailf.conf.ConfNoExists;
import com.tailf.conf.ConfPath;
import com.tailf.conf.ConfValue;
import com.tailf.maapi.MaapiSchemas;
import com.tailf.navu.NavuCdbConfigDiffIterate;
import com.tailf.navu.NavuCdbConfigSubscriber;
import com.tailf.navu.NavuCdbOperDiffIterate;
import com.tailf.navu.NavuCdbOperSubscriber;
import com.tailf.navu.NavuCdbSubscriptionConfigContext;
import com.tailf.navu.NavuCdbSubscriptionOperContext;
import com.tailf.ncs.ApplicationComponent;
import com.tailf.ncs.NcsMain;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.MaapiChannel;
import se.mivinia.common.nso.schema.SchemaUtil;
import se.mivinia.common.nso.services.Services;

/**
 *  This class is a helper to fetch and monitor static properties from NSO, such as leaf-lists, leafs etc.
 *  <br/>
 *  The usage is as follows.
 *  <li>Create a sub-class with default constructor
 *  <li>Implement the addLeafs() method and add all leafs that should be monitored
 *  <li>When an instance of this class is initialized it registers itself as a service
 *  <li>In the code use getValue(key) to fetch the static property. 
 *  <br/>
 *  If the sub-class overrides the finish() method, make sure to call super.finish() since that is the method that ends the run loop once the application is stopped !
 */
public abstract class AbstractStaticProperties implements ApplicationComponent {
	
	private static final Logger logger = Logger.getLogger(AbstractStaticProperties.class);
	
	private Map<String, ConfValue> attributeMap = new HashMap<>();
	private Map<String, String> aliasToKeypathMap = new HashMap<>();
	private final Object LOCK = new Object();
	private boolean subscriptionStarted = false;
	private NavuCdbConfigSubscriber configSubscriber;
	private NavuCdbOperSubscriber operSubscriber;
	private boolean running = true;
	private boolean isApplicationComponent = true;
	
	/**
	 * Default constructor, defaults to isApplicationComponent = true
	 */
	public AbstractStaticProperties() {
		this(true);
	}
	
	/**
	 * Extended constructor
	 * @param isApplicationComponent indicates if this implementation is used via the NSO ApplicationComponent framework
	 */
	protected AbstractStaticProperties(boolean isApplicationComponent) {
		this.isApplicationComponent = isApplicationComponent;
	}
	
	public boolean isStarted() {
		return subscriptionStarted;
	}
	
	/**
	 * Adds a keypath to the properties map, default value is set to ConfNoExists
	 * @param keypath the keypath of the leaf to monitor
	 */
	public void addLeaf(final String keypath) {
		addLeaf(keypath, null);
	}
	
	/**
	 * Adds a keypath to the properties map as well as an alias that can be used when querying for values.
	 * , default value is set to ConfNoExists
	 * @param keypath the keypath of the leaf to monitor
	 * @param alias an optional alias for the keypath
	 */
	public void addLeaf(final String keypath, final String alias) {
		if (subscriptionStarted) {
			throw new IllegalStateException("A leaf can not be added once the subscription has started");
		}
		MaapiSchemas.CSNode node = SchemaUtil.getSchemaNode(keypath);
		if (node == null ) {
			throw new IllegalArgumentException("Unable to locate schema node for keypath: " + keypath);
		}
		// An empty or null alias is ignored; a repeated alias is rejected, but the same keypath
		// may be added again and simply overwrites its entry.
		if (alias != null && alias.length() != 0) {
			if (aliasToKeypathMap.containsKey(alias)){
				throw new IllegalArgumentException("The alias: " + alias + " already points to keypath: " +
						aliasToKeypathMap.get(alias));
			}
			aliasToKeypathMap.put(alias, keypath);
		}
		// Every registered keypath starts as ConfNoExists, so getValue never fails for a known key
		// before the first fetch fills in real values.
		attributeMap.put(keypath, new ConfNoExists());
	}
	
	/**
	 * Fetches a static property from the internal cached map
	 * @param key the keypath or alias of the static property
	 * @return the value cached for this key
	 */
	public ConfValue getValue(final String key) {
		// An alias takes precedence: a key found in the alias map is resolved to its keypath
		// first, otherwise the key itself is treated as a keypath.
		String keypath = aliasToKeypathMap.get(key);
		if (keypath == null) {
			keypath = key;
		}
		if (!attributeMap.containsKey(keypath)) {
			throw new IllegalArgumentException("The keypath: " + keypath + " does not exist in the property map !");
		}
		return attributeMap.get(keypath);
	}
	
	@Override
	public final void init() throws Exception {
		// Leafs must be added before the initial fetch, since getValues only asks for keypaths
		// already present in the map.
		addLeafs();
		attributeMap.putAll(getValues());
		Services.register(getClass(), this);
	}
	
	/**
	 *	Override this method to add leafs to be monitored
	 */
	protected abstract void addLeafs();
	
	@Override
	public void finish() throws Exception {
		// Clearing this flag is what lets run leave its wait loop and call stop; subclasses
		// overriding finish must keep this call.
		running = false;
	}

	@Override
	public void run() {
		if (logger.isDebugEnabled()) logger.debug("Starting " + getClass().getSimpleName());
		running = true;
		start();
		verify();
		// Waiting in 100 ms slices means a change to running is noticed within about 100 ms, even
		// without a notify.
		synchronized (this) {
			while (running) {
				try {
					wait(100L);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		stop();
	}
	
	/**
	 * If this is used via the NSO ApplicationComponent, this method will be triggered by run() after start() and before the stop() method
	 */
	protected void verify() {
		// default implementation empty
	}
	
	/**
	 * Starts the subscription
	 */
	public void start() {
		if (logger.isDebugEnabled()) logger.debug("Starting static properties");
		if (logger.isDebugEnabled()) logger.debug("Starting subscription to leafs: " + attributeMap.keySet());
		// The socket stays open while the subscribers run on it; stop ends them.
		try {
			Socket cdbSocket = new Socket(NcsMain.getInstance().getNcsHost(), NcsMain.getInstance().getNcsPort());
			Cdb cdb = new Cdb("FixedPropertiesSubscription", cdbSocket);
			SubscriptionCallback subscriptionCallback = new SubscriptionCallback();
			for (String keypath : attributeMap.keySet()) {
				MaapiSchemas.CSNode node = SchemaUtil.getSchemaNode(keypath);
				// Writable schema nodes are configuration and go to the config subscriber;
				// everything else is operational data and goes to the oper subscriber.
				if (node.isWritable()) {
					if (logger.isDebugEnabled()) logger.debug("registering config subscriber for keypath: " + keypath);
					// Each subscriber is created lazily, so a kind with no registered keypath is
					// never started or stopped.
					if (configSubscriber == null) {
						configSubscriber = NavuCdbConfigSubscriber.configSubscriber(cdb);
					}
					configSubscriber.register(subscriptionCallback, new ConfPath(keypath));
				} else {
					if (logger.isDebugEnabled()) logger.debug("registering oper subscriber for keypath: " + keypath);
					if (operSubscriber == null) {
						operSubscriber = NavuCdbOperSubscriber.operSubscriber(cdb);
					}
					operSubscriber.register(subscriptionCallback, new ConfPath(keypath));
				}
			}
			if (operSubscriber != null) {
				if (operSubscriber.subscriberStart()) {
					if (logger.isDebugEnabled()) logger.debug("Oper subscriber started");
				} else {
					logger.info("Unable to start oper subscriber, please refer to the log");
				}
			}
			if (configSubscriber != null) {
				if (configSubscriber.subscriberStart()) {
					if (logger.isDebugEnabled()) logger.debug("Config subscriber started");
				} else {
					logger.info("Unable to start config subscriber, please refer to the log");
				}
			}
		} catch (UnknownHostException e) {
			logger.error("Unable to locate NCS", e);
		} catch (IOException e) {
			logger.error("Unable to communicate with NCS", e);
		} catch (ConfException e) {
			logger.error("NCS error occurred", e);
		}
		
		// Components not run through the ApplicationComponent framework never run init, so their
		// initial values are fetched here instead.
		if (!isApplicationComponent) {
			try {
				attributeMap.putAll(getValues());
			} catch (Exception e) {
				logger.error("Unable to get initial values", e);
			}
		}
		
		// Set even when connecting or starting failed, so addLeaf is refused from here on either
		// way.
		subscriptionStarted = true;
	}
	
	/**
	 * Fetches the NSO values for the keypaths
	 * @return a Map of ConfValues for each keypath
	 * @throws ConfException 
	 * @throws IOException
	 */
	public Map<String, ConfValue> getValues() throws ConfException, IOException {
		try (MaapiChannel channel = new MaapiChannel()){
			return getValues(channel);
		}
	}
	
	public Map<String, ConfValue> getValues(final MaapiChannel channel) throws ConfException, IOException {
		Map<String, ConfValue> attributeMap = new HashMap<>();
		if (logger.isDebugEnabled()) logger.debug("Fetching static properties values");
		Map<String, List<String>> rootNodeToKeypathListMap = new HashMap<>();
		// build a map of all keypaths to be fetched, e.g. devices => [device[name='ex0']/name,...]
		for (String keypath : this.attributeMap.keySet()) {
			// Searching from index 3 skips the leading "/" and a short prefix, so a keypath like
			// "/devices/device[name='ex0']/name" splits at the slash after the first segment. A
			// keypath with no slash from index 3 on gives -1 here and substring throws.
			int slashIndex = keypath.indexOf("/", 3);
			String rootNode = keypath.substring(0, slashIndex);
			List<String> keypathList = rootNodeToKeypathListMap.get(rootNode);
			if (keypathList == null) {
				keypathList = new ArrayList<>();
				rootNodeToKeypathListMap.put(rootNode, keypathList);
			}
			// Keeps the remainder relative to the root node, e.g. "device[name='ex0']/name" under
			// "/devices", so one channel call fetches every leaf sharing that root.
			keypathList.add(keypath.substring(slashIndex + 1));
		}
		// fetch values
		for (Map.Entry<String, List<String>> rootNode : rootNodeToKeypathListMap.entrySet()) {
			List<String> keypathList = rootNode.getValue();
			Map<String, ConfValue> resultMap = channel.getValues(rootNode.getKey(), keypathList.toArray(new String[keypathList.size()]));
			for (Map.Entry<String, ConfValue> entry : resultMap.entrySet()) {
				ConfValue value = entry.getValue();
				String keypath = entry.getKey();
				// A null from the channel means the leaf has no value; the schema default is used
				// when one exists, otherwise null is stored and later returned by getValue.
				if (value == null) {
					MaapiSchemas.CSNode node = SchemaUtil.getSchemaNode(rootNode.getKey() + "/" + keypath);
					ConfValue defaultValue = node.getDefval();
					if (defaultValue != null) {
						if (logger.isDebugEnabled()) logger.debug("no value exist for keypath: " + keypath + ", setting default value: " + defaultValue);
						value = defaultValue;
					} else {
						if (logger.isDebugEnabled()) logger.debug("keypath: " + keypath + " has value: null");
					}
				} else {
					if (logger.isDebugEnabled()) logger.debug("keypath: " + keypath + " has value: " + value);
				}
				// The result map is keyed by the rejoined full keypath, which must match the
				// keypaths given to addLeaf or getValue will not find the refreshed entry.
				attributeMap.put(NcsUtil.appendKeypath(rootNode.getKey(), keypath), value);
			}
		}
		
		return attributeMap;
	}
	
	public void stop() {
		if (configSubscriber != null && configSubscriber.isRunning()) {
			if (logger.isDebugEnabled()) logger.debug("Closing config subscriber");
			try {
				configSubscriber.subscriberStop();
				configSubscriber.awaitStopped();
			} catch (Exception e) {
				logger.error("Unable to stop config subscriber", e);
			}
		}
		if (operSubscriber != null && operSubscriber.isRunning()) {
			if (logger.isDebugEnabled()) logger.debug("Closing oper subscriber");
			try {
				operSubscriber.subscriberStop();
				operSubscriber.awaitStopped();
			} catch (Exception e) {
				logger.error("Unable to stop oper subscriber", e);
			}
		}
		if (logger.isDebugEnabled()) logger.debug("Clearing values");
		// After stop both maps are empty, so getValue throws for every key until leafs are added
		// and fetched again.
		attributeMap.clear();
		aliasToKeypathMap.clear();
		subscriptionStarted = false;
	}
	
	/*
	 * Implementation that provides the configured subscribers a way to update the attribute map if any changes occurs to the values in NSO
	 */
	private class SubscriptionCallback implements NavuCdbConfigDiffIterate, NavuCdbOperDiffIterate {
		@Override
		public void iterate(NavuCdbSubscriptionConfigContext ctx) {
			try {
				// The changed node's keypath must match a registered keypath string exactly, or
				// the change is only logged and not stored.
				String changedKeypath = ctx.getNode().getKeyPath();
				if (!attributeMap.containsKey(changedKeypath)) {
					logger.warn("Registered subscription for keypath: " + changedKeypath + " can not be found in StaticProperties");
					return;
				}
				if (logger.isDebugEnabled()) logger.debug("Updating config keypath: " + changedKeypath + " to value: " + ctx.getNewValue());
				synchronized (LOCK) {
					attributeMap.put(changedKeypath, (ConfValue) ctx.getNewValue());
				}
			} catch (Exception e) {
				logger.error("Unable to extract config changes from: " + ctx, e);
			} finally {
				// Recursion continues in finally so one failed node does not stop the diff walk
				// over the rest.
				ctx.iterRecurse();
			}
		}

		@Override
		public void iterate(NavuCdbSubscriptionOperContext ctx) {
			try {
				String changedKeypath = ctx.getNode().getKeyPath();
				if (!attributeMap.containsKey(changedKeypath)) {
					logger.warn("Registered subscription for keypath: " + changedKeypath + " can not be found in StaticProperties");
					return;
				}
				if (logger.isDebugEnabled()) logger.debug("Updating oper keypath: " + changedKeypath + " to value: " + ctx.getNewValue());
				synchronized (LOCK) {
					attributeMap.put(changedKeypath, (ConfValue) ctx.getNewValue());
				}
			} catch (Exception e) {
				logger.error("Unable to extract oper changes from: " + ctx, e);
			} finally {
				ctx.iterRecurse();
			}
		}
	}
}
