// Stand-in for the com.palantir.logsafe package, which is not taken from a registry here:
// only the members this project calls.
package com.palantir.logsafe.logger;

import com.palantir.logsafe.SafeArg;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Hands every call on to java.util.logging: debug is FINE, info INFO, warn WARNING and error SEVERE.
 */
public final class SafeLogger {
    private final Logger logger;

    SafeLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message, SafeArg<?>... args) {
        log(Level.FINE, message, null, args);
    }

    public void info(String message, SafeArg<?>... args) {
        log(Level.INFO, message, null, args);
    }

    public void warn(String message, SafeArg<?>... args) {
        log(Level.WARNING, message, null, args);
    }

    public void warn(String message, Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    private void log(Level level, String message, Throwable throwable, SafeArg<?>... args) {
        if (logger.isLoggable(level)) {
            String text = args.length == 0
                    ? message
                    : message + ": " + Arrays.stream(args).map(SafeArg::toString).collect(Collectors.joining(", "));
            logger.logp(level, logger.getName(), null, text, throwable);
        }
    }
}
