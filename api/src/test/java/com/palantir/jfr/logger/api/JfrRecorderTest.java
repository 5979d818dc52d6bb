/*
 * Checks that JfrRecorder.build fails with SafeIllegalStateException when the service loader finds
 * two builders that both report support, instead of picking one.
 */
package com.palantir.jfr.logger.api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.palantir.logsafe.exceptions.SafeIllegalStateException;

import org.junit.jupiter.api.Test;

class JfrRecorderTest {

    @Test
    void buildFailsWhenSeveralProvidersAreRegistered() {
        // Both builders are registered in META-INF/services of the test class path.
        assertThrows(SafeIllegalStateException.class, () -> JfrRecorder.build(null));
    }

    /**
     * isSupported returns true so the builder counts as usable, while build throws
     * UnsupportedOperationException, so the assertion above passes only if build fails before
     * asking any builder to build.
     */
    public static class FirstBuilder implements JfrRecorderBuilder {
        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public JfrRecorder build(JfrConfiguration initialConfiguration) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Inherits both methods, so it is a second supported provider that differs only in class name.
     */
    public static final class SecondBuilder extends FirstBuilder {}
}
