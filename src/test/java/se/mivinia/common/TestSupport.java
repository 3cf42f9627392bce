package se.mivinia.common;

import com.tailf.ncs.NcsMain;

import se.mivinia.common.nso.channel.MaapiChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * What several tests share: a committed change, a bounded wait for work done on other threads, the log lines of a
 * logger, and components started as the host starts them.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A change made on a channel, then committed by commit(Change). */
    public interface Change {
        void apply(MaapiChannel channel);
    }

    /** Applies the change on a new channel and commits it. */
    public static void commit(Change change) throws Exception {
        // The channel closes whether apply or commit throws, and the exception still reaches the
        // caller.
        try (MaapiChannel channel = new MaapiChannel()) {
            change.apply(channel);
            channel.commit();
        }
    }

    /** Polls the condition for up to 5 s and returns its last answer. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Uses a wall-clock deadline with 5 ms polls. The condition is asked once more after the
        // loop, so a late true still counts.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
            Thread.sleep(5);
        return condition.getAsBoolean();
    }

    /** Runs NcsMain.main with the component classes on its own thread; close() ends its standard input, which finishes them. */
    public static final class Host implements AutoCloseable {
        /**
         * System.in is process-wide; it is saved here so close() can put it back.
         */
        private final InputStream in = System.in;
        private final PipedOutputStream input = new PipedOutputStream();
        private final Thread main;

        public Host(Class<?>... components) throws IOException {
            String[] names = new String[components.length];
            for (int i = 0; i < names.length; i++)
                names[i] = components[i].getName();
            // Swapped before the thread starts so NcsMain reads the pipe. Two Hosts at once would
            // both rely on the single System.in.
            System.setIn(new PipedInputStream(input));
            main = new Thread(() -> {
                try {
                    NcsMain.main(names);
                } catch (Exception e) {
                    // This ends only the ncs-main thread; the test does not see it.
                    throw new IllegalStateException(e);
                }
            }, "ncs-main");
            main.start();
        }

        @Override
        public void close() throws Exception {
            // Closing the pipe is the end of input that finishes the components. The join is
            // bounded, and System.in is restored even if the thread still runs.
            input.close();
            main.join(5000);
            System.setIn(in);
        }
    }

    /** Collects the messages a logger logs at the given level until closed, then restores it. */
    public static final class LogCapture extends AppenderSkeleton implements AutoCloseable {
        /**
         * Appends come from logging threads while the test reads the list.
         */
        public final List<String> lines = new CopyOnWriteArrayList<>();
        private final Logger logger;
        private final Level level;

        public LogCapture(Logger logger, Level level) {
            this.logger = logger;
            // Keeps the logger's own level, which may be null, to restore on close; the argument
            // level is only set, never stored.
            this.level = logger.getLevel();
            logger.setLevel(level);
            logger.addAppender(this);
        }

        @Override
        protected void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
            logger.removeAppender(this);
            logger.setLevel(level);
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }
}
