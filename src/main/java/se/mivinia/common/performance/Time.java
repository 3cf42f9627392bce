/*
 * Measures elapsed time per string tag with System.nanoTime and logs it through log4j. set stores
 * a SnapShot whose reference and difference times start out equal. print reports the time since
 * the reference and moves the difference mark. getDiff and printDifference also report the time
 * since the previous mark and then move it. All callers share one lazily created instance that
 * holds a single tag map, so a tag set in one place can be read, reset or removed from any other.
 */
package se.mivinia.common.performance;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Time {

    private static final Logger logger = Logger.getLogger(Time.class);
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
    static {
        NUMBER_FORMAT.setMaximumFractionDigits(2);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    /**
     * One snapshot per tag; calling set again on the same tag replaces it and restarts the
     * measurement.
     */
    private Map<String,SnapShot> usageMap = new HashMap<>();
    private static Time instance;

    public static Time getInstance() {
        if (instance == null) {
            instance = new Time();
        }
        return instance;
    }

    public void set(final String tag) {
        set(null, tag);
    }

    public void set(final Logger logger, final String tag) {
        set(logger, Level.DEBUG, tag);
    }

    public void set(final Logger logger, final Level level, final String tag) {
        usageMap.put(tag, new SnapShot());
        if (logger != null && logger.isEnabledFor(level)) {
            // Example: at DEBUG this logs "TIME: load <--"; at other levels it logs "Starting:
            // load".
            logger.log(level, (level == Level.DEBUG ? "TIME: " : "Starting: ") + tag + (level == Level.DEBUG ? " <--" : ""));
        }
    }

    public long get(final String tag) {
        if (!usageMap.containsKey(tag)) {
            logger.warn("TIME: No measure is set for '" + tag + "'");
            return 0;
        } else {
            // Returns the raw nanoTime reference, not a duration; an unknown tag logs a warning
            // and gives 0.
            return usageMap.get(tag).referenceTime;
        }
    }

    public long getElapsed(final String tag) {
        if (!usageMap.containsKey(tag)) {
            logger.warn("TIME: No measure is set for '" + tag + "'");
            return 0;
        } else {
            return System.nanoTime() - usageMap.get(tag).referenceTime;
        }
    }

    /**
     * Example: set at t=0, getDiff at t=5 returns 5 and marks 5, and a call at t=12 returns 7. The
     * first call uses the reference because the two times are still equal.
     */
    public long getDiff(final String tag) {
        if (!usageMap.containsKey(tag)) {
            logger.warn("TIME: No measure is set for '" + tag + "'");
            return 0;
        } else {
            long refTime = usageMap.get(tag).referenceTime;
            if (usageMap.get(tag).differenceTime != usageMap.get(tag).referenceTime) {
                refTime = usageMap.get(tag).differenceTime;
            }
            usageMap.get(tag).differenceTime = System.nanoTime();
            return System.nanoTime() - refTime;
        }
    }

    public void remove(final String tag) {
        usageMap.remove(tag);
    }
    
    public void print(final String tag) {
        print(logger, Level.DEBUG, tag, null);
    }

    public void print(final Logger logger, final String tag) {
        print(logger, Level.DEBUG, tag, null);
    }

    public void print(final Logger logger, final Level level, final String tag) {
        print(logger, level, tag, null);
    }
    
    public void printAndRemove(final Logger logger, final String tag) {
        print(logger, Level.DEBUG, tag, null);
        remove(tag);
    }

    public void printAndRemove(final Logger logger, final Level level, final String tag) {
        print(logger, level, tag, null);
        remove(tag);
    }

    public void printAndRemove(final Logger logger, final String tag, final String description) {
        print(logger, Level.DEBUG, tag, description);
        remove(tag);
    }
    
    public void printAndRemove(final Logger logger, final Level level, final String tag, final String description) {
        print(logger, level, tag, description);
        remove(tag);
    }

    public void print(final Logger logger, final Level level, final String tag, final String description) {
        // A null logger throws NullPointerException here, whereas printDifference returns quietly.
        if (!logger.isEnabledFor(level)) {
            return;
        }
        if (!usageMap.containsKey(tag)) {
            logger.warn("TIME: No measure is set for '" + tag + "', additionalInfo: " + description);
        } else {
            long time = usageMap.get(tag).referenceTime;
            // The difference mark moves, so a later printDifference reports the interval from this
            // print onward.
            usageMap.get(tag).differenceTime = System.nanoTime();
            // Integer division truncates to hundredths of a millisecond before the float division;
            // for example, 12,345,678 ns becomes 1234 and then 12.34 ms.
            float diff = ((System.nanoTime() - time)/10000)/100F;
            logger.log(level, ((level == Level.DEBUG ? "TIME: " : "") + tag + (description != null ? ' ' + description : "") + " took: " + diff + " ms"));
        }
    }

    public void printDifference(final Logger logger, final String tag) {
        printDifference(logger, Level.DEBUG, tag, null);
    }

    public void diff(final Logger logger, final String tag) {
        printDifference(logger, Level.DEBUG, tag, null);
    }

    public void printDifference(final Logger logger, final Level level, final String tag) {
        printDifference(logger, level, tag, null);
    }

    public void diff(final Logger logger, final Level level, final String tag) {
        printDifference(logger, level, tag, null);
    }

    public void printDifference(final Logger logger, final String tag, final String description) {
        printDifference(logger, Level.DEBUG, tag, description);
    }

    public void diff(final Logger logger, final String tag, final String description) {
        printDifference(logger, Level.DEBUG, tag, description);
    }

    public void printDifference(final Logger logger, final Level level, final String tag, final String description) {
        if (logger == null || !logger.isEnabledFor(level)) {
            return;
        }
        if (!usageMap.containsKey(tag)) {
            logger.warn("TIME: No measure is set for '" + tag + "', description: " + description);
        } else {
            final long refSetTime = usageMap.get(tag).referenceTime;
            final long diffSetTime = usageMap.get(tag).differenceTime;
            // With no difference mark yet there is nothing to compare, so it falls back to print,
            // which sets the first mark.
            if (refSetTime == diffSetTime) {
                print(logger, level, tag, description);
            } else {
                // Example: set at 0 ms, print at 10 ms, then this at 25 ms logs "took: 15.0 ms,
                // elapsedTime: 25.0 ms" and moves the mark to 25.
                usageMap.get(tag).differenceTime = System.nanoTime();
                float elapsedTime = ((System.nanoTime() - refSetTime)/10000)/100F;
                float diffTime = ((System.nanoTime() - diffSetTime)/10000)/100F;
                logger.log(level, ((level == Level.DEBUG ? "TIME: " : "") + tag + (description != null ? ' ' + description : "") + " took: " + diffTime + " ms, elapsedTime: " + elapsedTime + " ms"));
            }
        }
    }

    public void diff(final Logger logger, final Level level, final String tag, final String description) {
        printDifference(logger, level, tag, description);
    }

    public void printAndSet(final Logger logger, final String tag, final String description) {
        printAndSet(logger, Level.DEBUG, tag, description);
    }

    /**
     * The reset happens even when the level is disabled and nothing was logged; a null logger
     * passed to set keeps the restart silent.
     */
    public void printAndSet(final Logger logger, final Level level, final String tag, final String description) {
        print(logger, level, tag, description);
        set(null, tag);
    }

    /**
     * Equal times mean no difference mark has been taken yet, which printDifference and getDiff
     * test for.
     */
    private static class SnapShot {
        public long referenceTime;
        public long differenceTime;

        public SnapShot() {
            referenceTime = System.nanoTime();
            differenceTime = referenceTime;
        }
    }
}
