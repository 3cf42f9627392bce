/*
 * Runs write() inside a new MaapiChannel write transaction and commits it, as a Callable that
 * returns the result or as a Runnable that only logs failures; the channel is closed by
 * try-with-resources in either case.
 */
package se.mivinia.common.nso.task;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import se.mivinia.common.nso.channel.MaapiChannel;

public abstract class WriteTask<T> implements Callable<T>, Runnable {

    private static final Logger logger = Logger.getLogger(WriteTask.class);

    @Override
    public T call() throws Exception {
        try (MaapiChannel channel = new MaapiChannel()) {
            channel.startWriteTransaction();
            final T result = write(channel);
            // Commit happens only when write() returns normally; if it throws, the channel is
            // closed without a commit.
            channel.commit();
            return result;
        }
    }

    @Override
    public void run() {
        try {
            call();
        } catch (Exception e) {
            logger.error("Unknown error occurred when performing task: " + getClass().getSimpleName(), e);
        }
    }

    public abstract T write(MaapiChannel channel);
}
