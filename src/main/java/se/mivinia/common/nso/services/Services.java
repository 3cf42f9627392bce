/*
 * Keeps one registered instance per class and hands it to callers, blocking any that ask before it
 * exists. When no instance is stored, get() takes or creates a per-type lock in classToLockMap and
 * waits on it; register() stores the instance, removes that lock and notifies its waiters. Both
 * maps change under the classToLockMap monitor. A timer logs pending requesters, and run() blocks
 * until finish() and then empties every map.
 */
package se.mivinia.common.nso.services;

import com.tailf.ncs.ApplicationComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Services implements ApplicationComponent {

	private static final Logger logger = Logger.getLogger(Services.class);
	private static final Map<Class, Object> classToInstanceMap = new HashMap<Class, Object>();
	/**
	 * Holds locks only for types that were requested but not yet registered; register() removes
	 * the lock when it notifies.
	 */
	private static final Map<Class, Object> classToLockMap = new HashMap<Class, Object>();
	/**
	 * Requester names are added and removed only when debug logging is enabled.
	 */
	private static final Map<Class, List<String>> classToWaitersMap = new ConcurrentHashMap<Class, List<String>>();

	private static Timer timer = new Timer(false);
	private static TimerTask task = new TimerTask() {
		public void run() {
			printWaiterStatus();
		}
	};
	private static int noPrints = 0;
	private boolean running = true;

	public Services() {
		timer.schedule(task, 5000, 5000);
	}

	private static void printWaiterStatus() {
		// With a requester still blocked, reports run at 5, 10, 15 and 20 seconds, and the run at
		// 25 seconds sees noPrints at 4 and cancels the task.
		if (classToWaitersMap.size() == 0 || classToLockMap.size() == 0 || noPrints == 4) {
			task.cancel();
			timer.purge();
			return;
		}
		noPrints++;

		if (classToWaitersMap.size() != 0) {
			logger.error("WAITING REQUESTORS");
			for (Map.Entry<Class, List<String>> classListEntry : classToWaitersMap.entrySet()) {
				logger.error("   Class: " + classListEntry.getKey().getSimpleName());
				// get() adds and removes names under each list's monitor, so the list is locked
				// here while it is iterated.
				synchronized (classListEntry.getValue()) {
					for (String className : classListEntry.getValue()) {
						logger.error("   - Requested by: " + className);
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			synchronized (classToLockMap) {
				if (classToInstanceMap.size() != 0) {
					logger.debug("---");
					logger.debug("REGISTERED INSTANCES");
					for (Map.Entry<Class, Object> classListEntry : classToInstanceMap.entrySet()) {
						logger.debug("   Class: " + classListEntry.getKey().getSimpleName());
					}
				}
			}
		}

	}

	public static void register(Class type, Object instance) {
		// A second registration for the same type throws IllegalStateException and leaves the
		// first instance in place.
		if (classToInstanceMap.containsKey(type)) {
			throw new IllegalStateException("Services already contains an instance of: " + type.getSimpleName());
		}

		logger.info("[" + type.getSimpleName() + "] Registered");
		Object lock = null;
		// The instance is stored and the lock removed in one block, so a requester that rechecks
		// under this monitor finds either the instance or a lock that is about to be notified.
		synchronized (classToLockMap) {
			classToInstanceMap.put(type, instance);
			lock = classToLockMap.get(type);
			if (lock != null) {
				classToLockMap.remove(type);
			}

		}

		if (lock != null) {
			// notifyAll needs the lock's monitor; each woken waiter rechecks instanceOf() before
			// returning.
			synchronized (lock) {
				List<String> waiters = classToWaitersMap.get(type);
				if (logger.isDebugEnabled() && waiters != null && waiters.size() != 0) {
					logger.debug("[" + type.getSimpleName() + "] ### Has "
							+ (waiters == null ? 0 : waiters.size()) + " waiters: " + waiters);
				}
				lock.notifyAll();
			}
		}
	}

	public static <T extends Object> T get(Class<T> type) {
		Object instance = classToInstanceMap.get(type);

		if (instance == null) {

			Object lock = null;

			// The first requester creates the per-type lock; later requesters reuse it so one
			// notify reaches them all. The instance is checked again under the monitor register()
			// stores it under, so a waiter either sees it or finds a lock that will be notified.
			synchronized (classToLockMap) {
				instance = classToInstanceMap.get(type);
				if (instance != null) {
					return (T) instance;
				}
				lock = classToLockMap.get(type);
				if (lock == null) {
					lock = new Object();
					classToLockMap.put(type, lock);
				}
			}

			try {
				synchronized (lock) {
					List<String> waitList = classToWaitersMap.get(type);
					if (waitList == null) {
						waitList = new ArrayList<String>();
						classToWaitersMap.put(type, waitList);
					}
					if (logger.isDebugEnabled()) {
						String className = getCallerClass();

						synchronized (waitList) {
							waitList.add(className);
							if (logger.isDebugEnabled()) {
								logger.debug("[" + type.getSimpleName() + "] >>> Is Requested By: " + waitList);
							}
						}
					}
					// Blocks until register() supplies an instance of this type; one supplied before
					// the wait has already notified, so it is checked first.
					while (instanceOf(type) == null) {
						lock.wait();
					}
				}

			} catch (InterruptedException e) {
				logger.info("Interrupted when waiting for Service: " + type.getSimpleName());
				// The flag is set again, so the caller can tell a null from an interrupt.
				Thread.currentThread().interrupt();
			}
			// remove() drops one occurrence, so two waiters from the same class leave one name
			// until the second is released. An emptied list is dropped so the status report can
			// stop.
			List<String> waitList = classToWaitersMap.get(type);
			if (waitList != null) {
				if (logger.isDebugEnabled()) {
					String className = getCallerClass();
					synchronized (waitList) {
						waitList.remove(className);
						if (logger.isDebugEnabled()) {
							logger.debug("[" + type.getSimpleName() + "] <<< Released " + className + " => still waiting: " + waitList);
						}
					}
					if (waitList.size() == 0) {
						classToWaitersMap.remove(type);
					}
				}
			}

			instance = classToInstanceMap.get(type);
			return (T) instance;

		}

		return (T) instance;
	}

	/**
	 * Reads under the monitor that register() writes under, so the wait loop sees a stored
	 * instance.
	 */
	private static Object instanceOf(Class type) {
		synchronized (classToLockMap) {
			return classToInstanceMap.get(type);
		}
	}

	private static String getCallerClass() {
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		// Index 2 skips this method and its direct caller inside Services, naming the class that
		// called get().
		String className = stackTrace[2].getClassName();
		// For "a.b.Foo" this gives "Foo". A name with no dot gives lastIndexOf -1, so substring(0)
		// keeps the whole name.
		className = className.substring(className.lastIndexOf('.')
				+ 1);
		return className;
	}

	@Override
	public void init() throws Exception {
		running = true;
	}

	@Override
	public void finish() throws Exception {
		running = false;
	}

	@Override
	public void run() {
		// Polls running every 100 ms and ignores interrupts, so only finish() ends the loop.
		synchronized (this) {
			while (running) {
				try {
					this.wait(100);
				} catch (InterruptedException ignore) {}
			}
		}
		logger.info("Services exiting, cleaning all instance caches");
		// A later start then begins with no instances, locks or waiters.
		classToInstanceMap.clear();
		classToWaitersMap.clear();
		classToLockMap.clear();
		noPrints = 0;
		// The status timer's thread ends with the component.
		timer.cancel();
	}
}
