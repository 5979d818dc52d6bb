/*
 * Drives one JFR recording through its lifecycle as configurations arrive, and serves its data and
 * the previous run's data as streams or gzip output. The first start or read runs a lazy init that
 * creates the JFR directories, points the JFR repository there and, once per JVM, rebuilds
 * previous_run.jfr from leftover chunks. A running recording targets current_run.jfr; stopping it
 * moves a non-empty current_run.jfr over previous_run.jfr. The recording field is touched only
 * inside synchronized methods, while the initialized and closed flags are volatile and the cleared
 * flag is static, shared by every instance.
 */
package com.palantir.jfr.logger.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.CountingInputStream;
import com.google.common.io.CountingOutputStream;
import com.palantir.jfr.logger.api.JfrConfiguration;
import com.palantir.jfr.logger.api.JfrRecorder;
import com.palantir.jfr.logger.api.JfrRecordingConsumer;
import com.palantir.jfr.logger.api.JfrRecordingOutput;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

final class JfrRecorderImpl implements JfrRecorder {
    private static final SafeLogger log = SafeLoggerFactory.get(JfrRecorderImpl.class);

    private final JfrRecorderFilePaths recorderFilePaths;

    /**
     * Null whenever no recording is active; every method that reads or replaces it is
     * synchronized.
     */
    @Nullable
    private Recording recording = null;

    /**
     * Read without a lock in initIfNecessary as a fast path; init rechecks it under the lock.
     */
    private volatile boolean initialized = false;
    /**
     * Once set by close, update ignores every later configuration, so a closed recorder never
     * starts again.
     */
    private volatile boolean closed = false;

    // The cleanup logic can only run once, resetting state must be performed in tests
    private static AtomicBoolean jfrRepositoryCleared = new AtomicBoolean();

    /**
     * getFlightRecorder throws if JFR can't be initialized, so construction fails before any
     * update; an enabled configuration starts recording at once.
     */
    JfrRecorderImpl(JfrConfiguration configuration) {
        this.recorderFilePaths = JfrRecorderFilePaths.create();
        FlightRecorder.getFlightRecorder();
        update(configuration);
    }

    @VisibleForTesting
    JfrRecorderImpl(Path directoryPathPrefix, JfrConfiguration configuration) {
        this.recorderFilePaths = JfrRecorderFilePaths.createWithDirectoryPrefix(directoryPathPrefix);
        FlightRecorder.getFlightRecorder();
        update(configuration);
    }

    /**
     * start and getData already hold the lock here, but getDataFromPreviousRun does not, which is
     * why init locks and rechecks on its own.
     */
    private void initIfNecessary() {
        if (!initialized) {
            init();
            initialized = true;
        }
    }

    private synchronized void init() {
        if (initialized) {
            return;
        }

        log.debug("Initializing JFR Recorder");
        // Any failure in this block is only logged; init still returns normally and initialized
        // becomes true, so it is not retried.
        try {
            if (Files.notExists(recorderFilePaths.getPathToJfrDirectory())) {
                Files.createDirectories(recorderFilePaths.getPathToJfrDirectory());
            }

            Path repositoryPath = recorderFilePaths.getPathToJfrRepository();
            if (Files.notExists(repositoryPath)) {
                Files.createDirectory(repositoryPath);
            }

            // The override is attempted on every init; the compareAndSet runs only when the
            // override succeeds, so assembly happens at most once per JVM until
            // resetJfrRepositoryCleared.
            if (JfrRecorderInternalUtil.overrideJfrRepository(repositoryPath)
                    && jfrRepositoryCleared.compareAndSet(false, true)) {
                log.debug("Assembling previous_run.jfr from files in repository.");
                // Concatenates leftover chunks into previous_run.jfr and empties the repository,
                // or with no chunks moves a non-empty current_run.jfr there.
                JfrRecorderUtil.assembleJfrFilesAndCleanup(
                        repositoryPath,
                        recorderFilePaths.getPathToCurrentRunJfrFile(),
                        recorderFilePaths.getPathToPreviousRunJfrFile());
            }
        } catch (Throwable e) {
            log.warn("Couldn't override JFR repository, JFR data from previous run probably not available.", e);
        }
    }

    @VisibleForTesting
    static void resetJfrRepositoryCleared() {
        jfrRepositoryCleared.set(false);
    }

    @Override
    public void close() {
        // Set before stopping so that any update arriving later is ignored instead of starting a
        // new recording.
        closed = true;
        stop();
    }

    @Override
    public synchronized void update(JfrConfiguration configuration) {
        if (closed) {
            return;
        }

        // No recording plus enabled starts one; a recording plus disabled stops it; a recording
        // plus enabled reapplies settings live; no recording plus disabled does nothing.
        if (this.recording == null && configuration.enabled()) {
            start(configuration);
        } else if (this.recording != null && !configuration.enabled()) {
            stop();
        } else if (this.recording != null) {
            applyConfiguration(configuration);
        }
    }

    private synchronized void applyConfiguration(JfrConfiguration configuration) {
        if (this.recording == null) {
            return;
        }

        this.recording.setMaxSize(configuration.maxSize());
        // A zero max age becomes null, which JFR treats as no age limit.
        this.recording.setMaxAge(configuration.maxAge().isZero() ? null : configuration.maxAge());
        this.recording.setName(configuration.name());
        // A base configuration that fails to load is logged and replaced by empty, so
        // generateSettings then gets only the additional events.
        this.recording.setSettings(SettingsUtil.generateSettings(
                configuration.baseConfiguration().flatMap(conf -> {
                    try {
                        return Optional.of(Configuration.getConfiguration(conf));
                    } catch (IOException | ParseException e) {
                        log.error("Error while loading JFR configuration", e);
                        return Optional.empty();
                    }
                }),
                configuration.additionalEvents()));
    }

    private synchronized void start(JfrConfiguration configuration) {
        // Init runs before the recording exists, so the directories and repository override are in
        // place before any disk data is written.
        initIfNecessary();
        this.recording = new Recording();
        // With disk recording, dump on exit and a destination, the JVM writes this recording to
        // current_run.jfr when it exits.
        this.recording.setToDisk(true);
        this.recording.setDumpOnExit(true);

        try {
            // If this fails the recording still starts, just without the current_run.jfr
            // destination.
            this.recording.setDestination(recorderFilePaths.getPathToCurrentRunJfrFile());
        } catch (IOException e) {
            log.error("Couldn't set destination for JFR recording. previous_run.jfr may not be saved.", e);
        }

        applyConfiguration(configuration);
        log.debug("Starting recording");
        this.recording.start();
    }

    private synchronized void stop() {
        if (this.recording == null) {
            return;
        }

        // Stop is skipped for recordings already stopped or closed, then close follows; exceptions
        // from either step are only logged so cleanup always reaches the move below.
        if (!isStopped(this.recording) && !isClosed(this.recording)) {
            try {
                log.debug("Stopping recording");
                this.recording.stop();
            } catch (Exception e) {
                log.warn("Error while stopping JFR recording", e);
            }
        }

        if (!isClosed(this.recording)) {
            try {
                log.debug("Closing recording");
                this.recording.close();
            } catch (Exception e) {
                log.warn("Error while closing JFR recording", e);
            }
        }

        // Stopping wrote the recording to its destination, current_run.jfr; a non-empty file is
        // moved over previous_run.jfr here.
        JfrRecorderUtil.saveCurrentRunDestinationInPreviousRunFile(
                recorderFilePaths.getPathToCurrentRunJfrFile(), recorderFilePaths.getPathToPreviousRunJfrFile());
        // Clearing the field lets a later enabled update start a fresh recording.
        this.recording = null;
    }

    @Override
    public synchronized Optional<InputStream> getData(Instant from, Optional<Instant> to) {
        initIfNecessary();
        return Optional.ofNullable(recording)
                .flatMap(runningRecording -> inputStreamForRecording(from, to, runningRecording));
    }

    @Override
    public void consumeData(Instant from, Optional<Instant> to, JfrRecordingConsumer consumer)
            throws IOException {
        Optional<InputStream> maybeInput = getData(from, to);
        if (maybeInput.isPresent()) {
            try (InputStream input = maybeInput.get()) {
                consumer.acceptRecording(getCompressedOutput(input));
            }
        } else {
            consumer.noJfrDataAvailable();
        }
    }

    @Override
    public Optional<InputStream> getDataFromPreviousRun() {
        this.initIfNecessary();
        return inputStreamForPreviousRun();
    }

    @Override
    public void consumeDataFromPreviousRun(JfrRecordingConsumer consumer) throws IOException {
        Optional<InputStream> maybeInput = getDataFromPreviousRun();
        if (maybeInput.isPresent()) {
            try (InputStream input = maybeInput.get()) {
                consumer.acceptRecording(getCompressedOutput(input));
            }
        } else {
            consumer.noJfrDataAvailable();
        }
    }

    /**
     * Copies the input into a gzip stream with a 16384-byte buffer over the caller's output, then
     * logs both sizes. Closing the gzip stream writes its trailer and also closes the caller's
     * output through the counting wrapper. Counts are read after both streams close, so the
     * compressed size includes the trailer.
     */
    private JfrRecordingOutput getCompressedOutput(InputStream input) {
        return output -> {
            CountingInputStream countingInput = new CountingInputStream(input);
            CountingOutputStream countingOutput = new CountingOutputStream(output);
            try (countingInput) {
                try (GZIPOutputStream compressedOutput = new GZIPOutputStream(countingOutput, 16384)) {
                    countingInput.transferTo(compressedOutput);
                }
            }
            log.info(
                    "transferred compressed bytes for JFR diagnostic",
                    SafeArg.of("compressedJfrSize", countingOutput.getCount()),
                    SafeArg.of("uncompressedJfrSize", countingInput.getCount()));
        };
    }

    private Optional<InputStream> inputStreamForPreviousRun() {
        try {
            // A missing previous_run.jfr is logged as an error and yields empty.
            return Optional.of(new FileInputStream(recorderFilePaths.getPathToPreviousRunJfrFile().toFile()));
        } catch (FileNotFoundException e) {
            log.error("Couldn't read previous run from disk", e);
            return Optional.empty();
        }
    }

    private Optional<InputStream> inputStreamForRecording(
            Instant from, Optional<Instant> to, Recording runningRecording) {
        // copy(true) returns a stopped copy, so the live recording keeps running while the copy is
        // read. The copy is closed on return; an open stream keeps the chunks it reads.
        try (Recording rec = runningRecording.copy(true)) {
            if (isClosed(rec)) {
                // This should not happen but let's handle it gracefully
                return Optional.of(Files.newInputStream(rec.getDestination()));
            }

            // A copy still NEW or RUNNING can't be streamed, so it is refused rather than read.
            if (isFresh(rec)) {
                log.error("Attempting to read from JFR stream without stopping read");
                return Optional.empty();
            }

            // An empty end reads to the end of the copy; getStream returns null when the range has
            // no data, which becomes empty.
            return Optional.ofNullable(rec.getStream(from, to.orElse(null)));
        } catch (IOException e) {
            // Any IOException from opening or streaming is logged and yields empty.
            log.error("Error while fetching JFR data", e);
            return Optional.empty();
        }
    }

    @Override
    public synchronized void dump(Path targetFile) throws IOException {
        if (this.recording != null) {
            this.recording.dump(targetFile);
        }
    }

    /**
     * True for NEW or RUNNING, the states in which a recording can't yet be streamed.
     */
    private boolean isFresh(Recording rec) {
        RecordingState state = rec.getState();
        return state == RecordingState.NEW || state == RecordingState.RUNNING;
    }

    private boolean isClosed(Recording rec) {
        return rec.getState() == RecordingState.CLOSED;
    }

    private boolean isStopped(Recording rec) {
        return rec.getState() == RecordingState.STOPPED;
    }
}
