package com.palantir.jfr.logger.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

/**
 * The caller owns the recorder returned by build and must close it.
 */
public interface JfrRecorder extends AutoCloseable {

    /**
     * Applies a new configuration to a running recorder without building another one.
     */
    void update(JfrConfiguration configuration);

    /**
     * If recordings exist on the current jvm, return the JFR data starting from startTime.
     * If endTime is set, data is returned until that time.
     */
    Optional<InputStream> getData(Instant startTime, Optional<Instant> endTime);

    /**
     * Like getData, but streams the jfr recording to the JfrRecordingConsumer.
     */
    void consumeData(Instant startTime, Optional<Instant> endTime, JfrRecordingConsumer consumer)
            throws IOException;

    /**
     * If recordings exist that were created before the current jvm was started, return their JFR data.
     */
    Optional<InputStream> getDataFromPreviousRun();

    /**
     * Like getDataFromPreviousRun, but streams the jfr recording to the JfrRecordingConsumer.
     */
    void consumeDataFromPreviousRun(JfrRecordingConsumer consumer) throws IOException;

    /**
     * Writes the current recording data to the given path.
     */
    void dump(Path output) throws IOException;

    /**
     * Constructs a recorder that can be used to access JFR recordings, based on the initialConfiguration.
     *
     * <p>If no JFR implementation is available at runtime the returned Optional will be empty.
     */
    static Optional<JfrRecorder> build(JfrConfiguration initialConfiguration) {
        // Returns empty when no usable implementation exists, but throws if several are found.
        return JfrRecorderUtil.build(initialConfiguration);
    }
}
