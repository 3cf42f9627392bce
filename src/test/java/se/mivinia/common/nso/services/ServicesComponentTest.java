/*
 * Runs Services as a component: init, then run on its own thread, then finish. It checks that
 * finish ends run and clears the static registry, so a later get blocks until the type is
 * registered again.
 */
package se.mivinia.common.nso.services;

import static org.junit.jupiter.api.Assertions.*;
import static se.mivinia.common.TestSupport.await;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Services as a component. */
class ServicesComponentTest {

    /**
     * Used only here, so no other test has an entry for it.
     */
    static class Cleared {
    }

    /** Finish ends run, which clears the registry: a type registered before blocks get again and may be registered anew. */
    @Test
    void finishEndsRunAndClearsRegistry() throws Exception {
        Services services = new Services();
        Thread runner = new Thread(services::run, "registry-services");
        try {
            services.init();
            runner.start();
            Services.register(Cleared.class, new Cleared());
        } finally {
            services.finish();
            // The timed join makes a run that never ends fail the assert instead of hanging.
            runner.join(5000);
        }
        assertFalse(runner.isAlive());

        FutureTask<Cleared> get = new FutureTask<>(() -> Services.get(Cleared.class));
        Thread getter = new Thread(get, "registry-get");
        getter.start();
        // Waits until the getter blocks or ends; not done then means get did not return the
        // instance from before finish.
        await(() -> !getter.isAlive() || getter.getState() == Thread.State.WAITING);
        assertFalse(get.isDone(), "get returned the instance registered before finish");

        Cleared again = new Cleared();
        Services.register(Cleared.class, again);
        // Registering anew releases the blocked get with the new instance.
        assertSame(again, get.get(5, TimeUnit.SECONDS));
    }
}
