/*
 * Exercises JfrRecorderImpl against the JDK flight recorder, giving each test a temporary
 * directory as the root under which the recorder keeps its var/log/jfr files. Recorders are built
 * from one configuration: the default base settings plus jdk.ThreadSleep at a zero threshold,
 * switched on or off by the enabled flag. Results are read back by copying each stream to a
 * temporary .jfr file and parsing it with RecordingFile. resetJfrRepositoryCleared is called
 * before every test and before each later recorder in the same test, so each recorder goes through
 * its start-up handling of the repository again within one JVM.
 */
package com.palantir.jfr.logger.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.palantir.jfr.logger.api.JfrConfiguration;
import com.palantir.jfr.logger.api.JfrRecorder;
import com.palantir.jfr.logger.api.JfrRecordingConsumer;
import com.palantir.jfr.logger.api.JfrRecordingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JfrRecorderImplTest {
    /**
     * The epoch lies before any recording, so START as the start time asks for all data the
     * recorder has.
     */
    private static final Instant START = Instant.EPOCH;

    @TempDir
    Path dir;

    @BeforeEach
    void freshRun() {
        JfrRecorderImpl.resetJfrRepositoryCleared();
    }

    @Test
    void buildFindsTheImplementationThroughServiceLoader() throws Exception {
        // Goes through the service loader rather than the constructor, so it checks that
        // JfrRecorderImpl is the provider found.
        try (JfrRecorder recorder = JfrRecorder.build(configuration(true)).orElseThrow()) {
            assertInstanceOf(JfrRecorderImpl.class, recorder);
            assertFalse(events(recorder.getData(START, Optional.empty())).isEmpty());
        }
    }

    @Test
    void updateStopsAndRestartsTheRecordingUntilClosed() throws IOException {
        JfrRecorderImpl recorder = new JfrRecorderImpl(dir, configuration(true));
        // Disabling stops the recording: getData then has nothing, and the size check shows the
        // stopped data was written to previous_run.jfr.
        recorder.update(configuration(false));
        assertTrue(recorder.getData(START, Optional.empty()).isEmpty());
        assertTrue(Files.size(dir.resolve("var/log/jfr/previous_run.jfr")) > 0);

        recorder.update(configuration(true));
        assertFalse(events(recorder.getData(START, Optional.empty())).isEmpty());

        // After close, an update that enables recording no longer restarts it, so getData stays
        // empty.
        recorder.close();
        recorder.update(configuration(true));
        assertTrue(recorder.getData(START, Optional.empty()).isEmpty());
    }

    @Test
    void getDataHoldsAdditionalEventsUntilTheEndTime() throws Exception {
        try (JfrRecorderImpl recorder = new JfrRecorderImpl(dir, configuration(true))) {
            // A 10 ms sleep on the test thread yields a jdk.ThreadSleep event, which the zero
            // threshold keeps.
            Thread.sleep(10);
            // The count is taken before getData so it can show that getData leaves no extra
            // recordings registered.
            int recordings = FlightRecorder.getFlightRecorder().getRecordings().size();
            assertTrue(events(recorder.getData(START, Optional.empty())).stream()
                    .anyMatch(event -> event.getEventType().getName().equals("jdk.ThreadSleep")
                            && event.getThread().getJavaThreadId() == Thread.currentThread().getId()));
            // A window ending one second after the epoch lies wholly before the recording, so no
            // data is returned.
            assertTrue(recorder.getData(START, Optional.of(START.plusSeconds(1))).isEmpty());
            assertEquals(recordings, FlightRecorder.getFlightRecorder().getRecordings().size());
        }
    }

    @Test
    void consumeDataGivesGzipOrNoData() throws IOException {
        // consumeData gives the consumer gzip data while the recorder is enabled, and calls
        // noJfrDataAvailable once it is disabled.
        try (JfrRecorderImpl recorder = new JfrRecorderImpl(dir, configuration(true))) {
            GzipConsumer consumer = new GzipConsumer();
            recorder.consumeData(START, Optional.empty(), consumer);
            // The data parses only after passing through GZIPInputStream, which proves it was gzip
            // compressed.
            assertFalse(events(consumer.unzipped()).isEmpty());

            recorder.update(configuration(false));
            GzipConsumer disabled = new GzipConsumer();
            recorder.consumeData(START, Optional.empty(), disabled);
            assertTrue(disabled.noData);
        }
    }

    @Test
    void getDataFromPreviousRunReadsTheClosedOrCrashedRun() throws Exception {
        // The temporary directory starts empty, so the first recorder has no previous run.
        try (JfrRecorderImpl first = new JfrRecorderImpl(dir, configuration(true))) {
            assertTrue(first.getDataFromPreviousRun().isEmpty());
        }
        // Without this reset, the second recorder would skip the start-up step that turns the
        // first recorder's closed run into previous-run data.
        JfrRecorderImpl.resetJfrRepositoryCleared();
        try (JfrRecorderImpl second = new JfrRecorderImpl(dir, configuration(true))) {
            assertFalse(events(second.getDataFromPreviousRun()).isEmpty());
        }

        // A crashed run leaves its chunks in the repository.
        Path crashed = dir.resolve("crashed");
        // Places a chunk in a subdirectory of the repository, as a process that never closed its
        // recorder would leave it.
        Path chunk = Files.createDirectories(crashed.resolve("var/log/jfr/repository/run")).resolve("0.jfr");
        // A real recording is dumped so that the chunk parses as JFR data.
        try (Recording recording = new Recording(Configuration.getConfiguration("default"))) {
            recording.start();
            recording.dump(chunk);
        }
        JfrRecorderImpl.resetJfrRepositoryCleared();
        try (JfrRecorderImpl recovered = new JfrRecorderImpl(crashed, configuration(true))) {
            // Start-up consumes the chunk, deleting it and offering its events as the previous
            // run.
            assertFalse(Files.exists(chunk));
            assertFalse(events(recovered.getDataFromPreviousRun()).isEmpty());
        }
    }

    @Test
    void consumeDataFromPreviousRunGivesGzipOrNoData() throws IOException {
        try (JfrRecorderImpl first = new JfrRecorderImpl(dir, configuration(true))) {
            GzipConsumer none = new GzipConsumer();
            // With no previous run the consumer receives noJfrDataAvailable and no bytes.
            first.consumeDataFromPreviousRun(none);
            assertTrue(none.noData);
        }
        JfrRecorderImpl.resetJfrRepositoryCleared();
        try (JfrRecorderImpl second = new JfrRecorderImpl(dir, configuration(true))) {
            GzipConsumer consumer = new GzipConsumer();
            second.consumeDataFromPreviousRun(consumer);
            assertFalse(events(consumer.unzipped()).isEmpty());
        }
    }

    @Test
    void dumpWritesTheRunningRecordingOnly() throws IOException {
        try (JfrRecorderImpl recorder = new JfrRecorderImpl(dir, configuration(true))) {
            recorder.dump(dir.resolve("dump.jfr"));
            assertFalse(RecordingFile.readAllEvents(dir.resolve("dump.jfr")).isEmpty());

            recorder.update(configuration(false));
            // When the recorder is disabled, dump creates no file at all, not even an empty one.
            recorder.dump(dir.resolve("none.jfr"));
            assertFalse(Files.exists(dir.resolve("none.jfr")));
        }
    }

    /**
     * orElseThrow fails the test when no data is given, and the copy is needed because
     * RecordingFile reads from a path.
     */
    private List<RecordedEvent> events(Optional<InputStream> data) throws IOException {
        Path file = Files.createTempFile(dir, "data", ".jfr");
        try (InputStream input = data.orElseThrow()) {
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return RecordingFile.readAllEvents(file);
    }

    private static JfrConfiguration configuration(boolean enabled) {
        return new JfrConfiguration() {
            @Override
            public boolean enabled() {
                return enabled;
            }

            @Override
            public String name() {
                return "test";
            }

            @Override
            public Optional<String> baseConfiguration() {
                return Optional.of("default");
            }

            @Override
            public Map<String, Map<String, String>> additionalEvents() {
                return Map.of("jdk.ThreadSleep", Map.of("enabled", "true", "threshold", "0 ms"));
            }
        };
    }

    /**
     * Keeps the gzip bytes in memory and sets noData when the recorder reports there is nothing to
     * give.
     */
    private static final class GzipConsumer implements JfrRecordingConsumer {
        private final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        private boolean noData = false;

        @Override
        public void acceptRecording(JfrRecordingOutput output) throws IOException {
            output.write(gzip);
        }

        @Override
        public void noJfrDataAvailable() {
            noData = true;
        }

        /**
         * Each call wraps a fresh copy of the collected bytes, so it can be read more than once.
         */
        Optional<InputStream> unzipped() throws IOException {
            return Optional.of(new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray())));
        }
    }
}
