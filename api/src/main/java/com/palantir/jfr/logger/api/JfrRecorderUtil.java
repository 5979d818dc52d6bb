/*
 * Finds the JFR recorder builder registered through ServiceLoader and builds a recorder from the
 * given configuration. The result is empty on Java 8, when loading providers fails, when none is
 * registered, or when the builder reports no support.
 */
package com.palantir.jfr.logger.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.palantir.logsafe.exceptions.SafeIllegalStateException;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.util.Optional;
import java.util.ServiceLoader;

final class JfrRecorderUtil {

    private static final SafeLogger log = SafeLoggerFactory.get(JfrRecorderUtil.class);

    /**
     * Read once when the class loads, so Java 8 skips provider discovery entirely.
     */
    private static final boolean IS_JAVA_8 = "1.8".equals(System.getProperty("java.specification.version"));

    private JfrRecorderUtil() {}

    static Optional<JfrRecorder> build(JfrConfiguration initialConfiguration) {
        return getBuilder().filter(JfrRecorderBuilder::isSupported).map(builder -> builder.build(initialConfiguration));
    }

    private static Optional<JfrRecorderBuilder> getBuilder() {
        if (IS_JAVA_8) {
            log.debug("JFR is not available on java8");
            return Optional.empty();
        }

        ImmutableList<JfrRecorderBuilder> builders;
        try {
            ServiceLoader<JfrRecorderBuilder> jfrRecorders = ServiceLoader.load(JfrRecorderBuilder.class);
            // Copying the iterator makes every provider load now, inside the try block.
            builders = ImmutableList.copyOf(jfrRecorders.iterator());
        } catch (RuntimeException | LinkageError e) {
            log.warn("Error while initializing JFR", e);
            return Optional.empty();
        }

        if (builders.isEmpty()) {
            return Optional.empty();
        }

        if (builders.size() == 1) {
            return Optional.of(Iterables.getOnlyElement(builders)).filter(JfrRecorderBuilder::isSupported);
        }

        // Two or more providers fail loudly instead of one being picked arbitrarily.
        throw new SafeIllegalStateException("Found multiple JfrRecorder implementations");
    }
}
