// Stand-in for the maker's logger interface library (com.tobit.loggerInterface).
package com.tobit.loggerInterface;

/**
 * Log data for the Logstash sink; the person id travels as the "personId" pair.
 */
public class LogstashData extends LogData {

    public LogstashData setPersonId(String personId) {
        addOrUpdate("personId", personId);
        return this;
    }
}
