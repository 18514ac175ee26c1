// Stand-in for the maker's Java logger library (com.tobit.javaLogger).
package com.tobit.javaLogger;

import com.tobit.loggerInterface.ILogger;
import com.tobit.loggerInterface.LogData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logger: every entry goes to android.util.Log (with its data appended) and to each
 * attached {@link ILogger}.
 */
public final class Log {

    private static final List<ILogger> LOGGERS = new CopyOnWriteArrayList<>();

    private static final ILogger FORWARDER = new ILogger() {
        @Override
        public void log(int level, String tag, String message, Throwable throwable, LogData data) {
            write(level, tag, message, throwable, data);
        }

        @Override
        public void flush() {
            Log.flush();
        }
    };

    private Log() {
    }

    public static void v(String tag, String message) {
        write(android.util.Log.VERBOSE, tag, message, null, null);
    }

    public static void v(String tag, String message, LogData data) {
        write(android.util.Log.VERBOSE, tag, message, null, data);
    }

    public static void v(String tag, Throwable throwable) {
        write(android.util.Log.VERBOSE, tag, String.valueOf(throwable), throwable, null);
    }

    public static void d(String tag, String message) {
        write(android.util.Log.DEBUG, tag, message, null, null);
    }

    public static void d(String tag, String message, LogData data) {
        write(android.util.Log.DEBUG, tag, message, null, data);
    }

    public static void d(String tag, Throwable throwable, String message) {
        write(android.util.Log.DEBUG, tag, message, throwable, null);
    }

    public static void i(String tag, String message) {
        write(android.util.Log.INFO, tag, message, null, null);
    }

    public static void i(String tag, String message, LogData data) {
        write(android.util.Log.INFO, tag, message, null, data);
    }

    public static void w(String tag, String message) {
        write(android.util.Log.WARN, tag, message, null, null);
    }

    public static void w(String tag, String message, LogData data) {
        write(android.util.Log.WARN, tag, message, null, data);
    }

    public static void w(String tag, Throwable throwable, String message) {
        write(android.util.Log.WARN, tag, message, throwable, null);
    }

    public static void w(String tag, Throwable throwable, String message, LogData data) {
        write(android.util.Log.WARN, tag, message, throwable, data);
    }

    public static void e(String tag, String message) {
        write(android.util.Log.ERROR, tag, message, null, null);
    }

    public static void e(String tag, String message, LogData data) {
        write(android.util.Log.ERROR, tag, message, null, data);
    }

    public static void e(String tag, Throwable throwable, String message) {
        write(android.util.Log.ERROR, tag, message, throwable, null);
    }

    public static void e(String tag, Throwable throwable, String message, LogData data) {
        write(android.util.Log.ERROR, tag, message, throwable, data);
    }

    /** Flushes every attached logger. */
    public static void flush() {
        for (ILogger logger : LOGGERS) {
            logger.flush();
        }
    }

    /** Adds a sink; the forwarder from {@link #asLogInstance()} is skipped, it would loop back here. */
    public static void attach(ILogger logger) {
        if (logger != FORWARDER) {
            LOGGERS.add(logger);
        }
    }

    /** An ILogger that writes into this Log, for libraries that take a logger. */
    public static ILogger asLogInstance() {
        return FORWARDER;
    }

    private static void write(int level, String tag, String message, Throwable throwable, LogData data) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        if (data != null && !data.getData().isEmpty()) {
            text.append(' ').append(data);
        }
        if (throwable != null) {
            text.append('\n').append(android.util.Log.getStackTraceString(throwable));
        }
        android.util.Log.println(level, tag, text.toString());

        for (ILogger logger : LOGGERS) {
            logger.log(level, tag, message, throwable, data);
        }
    }
}
