package se.mivinia.common.nso.services;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import se.mivinia.common.TestSupport.LogCapture;

/** J18: service registry. */
class ServicesTest {

    static class Waited {
    }

    static class Registered {
    }

    /** J18: callers blocked in get on other threads are released by register and get the instance; the waiter log names the caller. */
    @Test
    void getWaitsForRegister() throws Exception {
        try (LogCapture log = new LogCapture(Logger.getLogger(Services.class), Level.DEBUG)) {
            List<FutureTask<Waited>> gets = List.of(new FutureTask<>(() -> Services.get(Waited.class)),
                    new FutureTask<>(() -> Services.get(Waited.class)));
            List<Thread> threads = List.of(new Thread(gets.get(0)), new Thread(gets.get(1)));
            threads.forEach(Thread::start);
            for (Thread t : threads)
                await(() -> !t.isAlive() || t.getState() == Thread.State.WAITING);
            assertFalse(gets.get(0).isDone());

            Waited instance = new Waited();
            Services.register(Waited.class, instance);
            assertSame(instance, gets.get(0).get(5, TimeUnit.SECONDS));
            assertSame(instance, gets.get(1).get(5, TimeUnit.SECONDS));
            assertTrue(log.lines.stream().anyMatch(l -> l.contains("Is Requested By: [ServicesTest")), log.lines.toString());
        }
    }

    /** J18: a second register of a registered type is refused and the first instance stays. */
    @Test
    void secondRegisterRefused() {
        Registered first = new Registered();
        Services.register(Registered.class, first);
        assertThrows(IllegalStateException.class, () -> Services.register(Registered.class, new Registered()));
        assertSame(first, Services.get(Registered.class));
    }
}
