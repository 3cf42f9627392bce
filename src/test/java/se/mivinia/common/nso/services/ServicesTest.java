/*
 * Checks the static Services registry. get blocks until its type is registered, register releases
 * every waiter, and a second register is refused. An interrupted get returns null and keeps its
 * flag, and a get racing its register still gets the instance. The registry is static, so each
 * test uses its own type.
 */
package se.mivinia.common.nso.services;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import se.mivinia.common.TestSupport.LogCapture;

/** Service registry. */
class ServicesTest {

    /**
     * One empty type per test keeps registry entries from leaking between tests.
     */
    static class Waited {
    }

    static class Registered {
    }

    /** A new type each call: this test class defined anew by a new class loader. */
    private static Class<?> newType(byte[] bytes) {
        // A new loader redefines this test's class bytes, so each call gives a distinct Class no
        // one has registered. With a null name, defineClass takes the name from the bytes.
        return new ClassLoader(ServicesTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
    }

    /** Callers blocked in get on other threads are released by register and get the instance; the waiter log names the caller. */
    @Test
    void getWaitsForRegister() throws Exception {
        // Captures Services logging at DEBUG to check the waiter message.
        try (LogCapture log = new LogCapture(Logger.getLogger(Services.class), Level.DEBUG)) {
            List<FutureTask<Waited>> gets = List.of(new FutureTask<>(() -> Services.get(Waited.class)),
                    new FutureTask<>(() -> Services.get(Waited.class)));
            List<Thread> threads = List.of(new Thread(gets.get(0)), new Thread(gets.get(1)));
            threads.forEach(Thread::start);
            // Both getters must already be waiting before register, or the test would not show
            // release.
            for (Thread t : threads)
                await(() -> !t.isAlive() || t.getState() == Thread.State.WAITING);
            assertFalse(gets.get(0).isDone());

            Waited instance = new Waited();
            Services.register(Waited.class, instance);
            assertSame(instance, gets.get(0).get(5, TimeUnit.SECONDS));
            assertSame(instance, gets.get(1).get(5, TimeUnit.SECONDS));
            // The waiter line names the requesting class, here this test.
            assertTrue(log.lines.stream().anyMatch(l -> l.contains("Is Requested By: [ServicesTest")), log.lines.toString());
        }
    }

    /** Each get started together with the register of its type gets the instance (800 types). */
    @Test
    void getRacingRegisterGetsInstance() throws Exception {
        // This test's class file, read once and defined anew for each of the 800 types.
        byte[] bytes = ServicesTest.class.getResourceAsStream("ServicesTest.class").readAllBytes();
        // A cached pool starts a thread for each submitted task, so each barrier gets both its
        // parties.
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            List<Object> instances = new ArrayList<>();
            List<Future<Object>> gets = new ArrayList<>();
            for (int i = 0; i < 800; i++) {
                Class<?> type = newType(bytes);
                Object instance = new Object();
                // The barrier lets get and register start together, so either may run first.
                CyclicBarrier start = new CyclicBarrier(2);
                instances.add(instance);
                gets.add(pool.submit(() -> {
                    start.await();
                    return Services.get(type);
                }));
                pool.submit(() -> {
                    start.await();
                    Services.register(type, instance);
                    return null;
                });
            }
            for (int i = 0; i < gets.size(); i++)
                assertSame(instances.get(i), gets.get(i).get(5, TimeUnit.SECONDS), "get " + i);
        } finally {
            // shutdownNow interrupts any task still blocked.
            pool.shutdownNow();
        }
    }

    static class Interrupted {
    }

    /** A get interrupted while it waits returns null with its thread's interrupt flag kept. */
    @Test
    void interruptedGetKeepsFlag() throws Exception {
        // True only if get returned null and the interrupt flag was still set afterwards.
        FutureTask<Boolean> get = new FutureTask<>(() -> Services.get(Interrupted.class) == null && Thread.currentThread().isInterrupted());
        Thread getter = new Thread(get, "registry-interrupted");
        getter.start();
        // Interrupts only once the getter is waiting inside get.
        await(() -> getter.getState() == Thread.State.WAITING);
        getter.interrupt();
        assertTrue(get.get(5, TimeUnit.SECONDS));
    }

    /** A second register of a registered type is refused and the first instance stays. */
    @Test
    void secondRegisterRefused() {
        Registered first = new Registered();
        Services.register(Registered.class, first);
        // The refused register leaves the first instance in place.
        assertThrows(IllegalStateException.class, () -> Services.register(Registered.class, new Registered()));
        assertSame(first, Services.get(Registered.class));
    }
}
