/*
 * Tests the Time singleton by capturing what it logs. Before each test a list-backed appender is
 * attached to Time's logger at DEBUG, and after the test it is detached and the level reset. Each
 * test calls set, print, diff and their variants on named tags, then parses the "label: N ms"
 * figures from the captured lines. Because the Time instance is shared, each test removes its tags
 * when done.
 */
package se.mivinia.common.performance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Timing; the measured times are read back from the log lines. */
class TimeTest {

    private final Logger logger = Logger.getLogger(Time.class);
    private final List<String> lines = new ArrayList<>();
    /**
     * Keeps each event as its level and rendered message, for example "INFO p again took: 21.4
     * ms", so tests can check both with startsWith.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            lines.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };
    /**
     * A shared instance: a tag left behind by one test would still be set in the next, which is
     * why tags are removed at the end.
     */
    private final Time time = Time.getInstance();

    @BeforeEach
    void capture() {
        logger.setLevel(Level.DEBUG);
        logger.addAppender(appender);
    }

    @AfterEach
    void release() {
        logger.removeAppender(appender);
        // Resetting the level to null lets the logger inherit its parent's level again.
        logger.setLevel(null);
    }

    /**
     * The label goes into the regex as is, so it must hold no regex metacharacters; for example
     * "took: 20.5 ms" with label "took" gives 20.5.
     */
    private static double ms(String line, String label) {
        Matcher m = Pattern.compile(label + ": ([0-9.]+) ms").matcher(line);
        assertTrue(m.find(), line);
        return Double.parseDouble(m.group(1));
    }

    /** set, print and printAndRemove log the time taken since set; a removed tag reads as 0. */
    @Test
    void measureAndPrint() throws Exception {
        time.set(logger, "timing");
        long start = time.get("timing");
        Thread.sleep(20);
        // getElapsed counts nanoseconds, so 20 ms of sleep is at least 20,000,000.
        assertTrue(time.getElapsed("timing") >= 20_000_000L);
        time.print("timing");
        time.printAndRemove(logger, Level.INFO, "timing", "run");
        // The first line is logged by set(logger, ...) itself, and print reuses that logger at
        // DEBUG.
        assertEquals("DEBUG TIME: timing <--", lines.get(0));
        assertTrue(lines.get(1).startsWith("DEBUG TIME: timing took: "), lines.get(1));
        assertTrue(ms(lines.get(1), "took") >= 20);
        assertTrue(lines.get(2).startsWith("INFO timing run took: "), lines.get(2));
        // After printAndRemove the tag is gone, so get, getElapsed and getDiff all read 0.
        assertTrue(start != 0 && time.get("timing") == 0 && time.getElapsed("timing") == 0 && time.getDiff("timing") == 0);
    }

    /** getDiff, printDifference and diff measure from the last mark; printAndSet restarts the measure. */
    @Test
    void differencesAndRestart() throws Exception {
        time.set("d");
        Thread.sleep(30);
        long first = time.getDiff("d");
        // getDiff moves the mark, so a second call made straight away measures almost nothing and
        // is smaller than the first.
        assertTrue(first >= 30_000_000L && time.getDiff("d") < first);

        time.set("p");
        Thread.sleep(20);
        time.printDifference(logger, "p");
        Thread.sleep(20);
        time.diff(logger, Level.INFO, "p", "again");
        // printDifference reports only the time since the mark and sets a new mark, so diff then
        // shows took of at least 20 ms and elapsedTime of at least 40 ms since set.
        assertFalse(lines.get(0).contains("elapsedTime"), lines.get(0));
        assertTrue(lines.get(1).startsWith("INFO p again took: "), lines.get(1));
        assertTrue(ms(lines.get(1), "took") >= 20 && ms(lines.get(1), "elapsedTime") >= 40, lines.get(1));

        long before = time.get("p");
        time.printAndSet(logger, "p", null);
        assertTrue(time.get("p") > before);
        // printAndSet's took counts from the original set (two 20 ms sleeps), not from the last
        // mark, and the tag then gets a newer start time.
        assertTrue(ms(lines.get(2), "took") >= 40, lines.get(2));
        time.remove("p");
        time.remove("d");
    }

    /** An unknown tag logs a warning; a level the logger does not log prints nothing. */
    @Test
    void unknownTagAndDisabledLevel() {
        // Both calls hit a tag that was never set, so each logs one WARN line and nothing else.
        time.print(logger, "none");
        time.printDifference(logger, Level.INFO, "none", "x");
        assertEquals(2, lines.size());
        assertTrue(lines.stream().allMatch(l -> l.startsWith("WARN TIME: No measure is set for 'none'")), lines.toString());

        // This logs "Starting: q" at INFO before the logger's level is raised; the later print and
        // diff log at DEBUG, so INFO drops them.
        time.set(logger, Level.INFO, "q");
        logger.setLevel(Level.INFO);
        time.print("q");
        time.diff(logger, "q");
        assertEquals(List.of("INFO Starting: q"), lines.subList(2, lines.size()));
        time.remove("q");
    }
}
