/*
 * Runs read() inside a new MaapiChannel read transaction, either as a Callable that returns the
 * result or as a Runnable that only logs failures; try-with-resources closes the channel after
 * read returns or throws.
 */
package se.mivinia.common.nso.task;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.MaapiChannel;

public abstract class ReadTask<T> implements Callable<T>, Runnable {

    private static final Logger logger = Logger.getLogger(ReadTask.class);

    @Override
    public T call() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.startReadTransaction();
            return read(channel);
        }
    }

    @Override
    public void run() {
        try {
            // The result is discarded and exceptions are logged, not rethrown.
            call();
        } catch (Exception e) {
            logger.error("Unknown error occurred when performing task: " + getClass().getSimpleName(), e);
        }
    }

    public abstract T read(MaapiChannel channel);
}
