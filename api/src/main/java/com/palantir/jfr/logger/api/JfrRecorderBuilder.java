/*
 * Contract for a JFR implementation that reports whether it can run and builds recorders.
 */
package com.palantir.jfr.logger.api;

public interface JfrRecorderBuilder {
    boolean isSupported();

    JfrRecorder build(JfrConfiguration initialConfiguration);
}
