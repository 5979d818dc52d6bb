package com.palantir.jfr.logger.api;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

public interface JfrConfiguration {

    boolean enabled();

    /** The jfr recording name. */
    String name();

    /**
     * Defaults to 0 and no bound is applied here; what 0 means is left to the recorder.
     */
    default long maxSize() {
        return 0;
    }

    /**
     * Recordings keep two hours of data unless overridden.
     */
    default Duration maxAge() {
        return Duration.ofHours(2);
    }

    /** Base configuration to use for this recording, if any. */
    Optional<String> baseConfiguration();

    /**
     * Keys are event names and values are their corresponding settings.
     */
    Map<String, Map<String, String>> additionalEvents();
}
