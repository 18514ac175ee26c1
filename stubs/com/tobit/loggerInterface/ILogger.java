// Stand-in for the maker's logger interface library (com.tobit.loggerInterface).
package com.tobit.loggerInterface;

/**
 * A sink for log entries. {@code level} is an android.util.Log priority (VERBOSE..ERROR);
 * message, throwable and data may be null.
 */
public interface ILogger {

    void log(int level, String tag, String message, Throwable throwable, LogData data);

    void flush();
}
