/*
 * Registers a JFR-backed recorder factory as a service: support is probed by opening and closing a
 * recording, and build wraps the configuration in a new recorder.
 */
package com.palantir.jfr.logger.impl;

import com.google.auto.service.AutoService;
import com.palantir.jfr.logger.api.JfrConfiguration;
import com.palantir.jfr.logger.api.JfrRecorder;
import com.palantir.jfr.logger.api.JfrRecorderBuilder;

import jdk.jfr.Recording;

@AutoService(JfrRecorderBuilder.class)
public final class JfrRecorderBuilderImpl implements JfrRecorderBuilder {
    @Override
    public boolean isSupported() {
        try {
            // Only an IllegalStateException reports no support; any other exception thrown here
            // propagates to the caller.
            new Recording().close();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public JfrRecorder build(JfrConfiguration configuration) {
        return new JfrRecorderImpl(configuration);
    }
}
