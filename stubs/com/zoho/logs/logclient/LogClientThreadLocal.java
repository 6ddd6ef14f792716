package com.zoho.logs.logclient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's log client (not the real host): a custom field that tags the current
 * thread's log records is written to the log at FINE.
 */
public class LogClientThreadLocal {

    private static final Logger LOGGER = Logger.getLogger(LogClientThreadLocal.class.getName());

    public static void addCustomField(String logType, String field, String value) {
        LOGGER.log(Level.FINE, "{0} [{1}] {2}={3}", new Object[] {Thread.currentThread().getName(), logType, field, value});
    }
}
