package com.palantir.jfr.logger.impl;

import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.nio.file.Path;

import jdk.jfr.internal.Repository;
import jdk.jfr.internal.SecuritySupport;

final class JfrRecorderInternalUtil {
    private static final SafeLogger log = SafeLoggerFactory.get(JfrRecorderInternalUtil.class);

    private JfrRecorderInternalUtil() {}

    /**
     * Overrides the JFR repository base path using the internal JFR classes.
     *
     * @return true if overriding was successful, false otherwise
     */
    static boolean overrideJfrRepository(Path repositoryPath) {
        try {
            // These classes are internal to the jdk.jfr module. If they are missing or
            // inaccessible at runtime, the Throwable is caught and false is returned, so JFR keeps
            // its default repository.
            var safePath = new SecuritySupport.SafePath(repositoryPath);
            Repository.getRepository().setBasePath(safePath);
            return true;

        } catch (Throwable e) {
            // catch Throwable as the internal JFR classes may change or not exist at all.
            log.error("Couldn't override JFR base path", e);
            return false;
        }
    }
}
