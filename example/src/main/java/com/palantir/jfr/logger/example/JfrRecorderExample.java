/*
 * Builds a recorder through JfrRecorder.build and records this JVM into the folder named by the
 * first argument. The configuration enables the default base settings and also jdk.ThreadSleep
 * events with a zero threshold. Inside try-with-resources it saves any previous run, sleeps for
 * one second, and then writes the current data three ways: as a stream copy, through a consumer,
 * and as a dump.
 */
package com.palantir.jfr.logger.example;

import com.palantir.jfr.logger.api.JfrConfiguration;
import com.palantir.jfr.logger.api.JfrRecorder;
import com.palantir.jfr.logger.api.JfrRecordingConsumer;
import com.palantir.jfr.logger.api.JfrRecordingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * Records this JVM and writes previous.jfr, current.jfr, current.jfr.gz and dump.jfr to the folder given as the
 * argument.
 */
public final class JfrRecorderExample {
    private JfrRecorderExample() {}

    public static void main(String[] args) throws Exception {
        // args[0] must be given, and createDirectories also succeeds when the folder already
        // exists.
        Path out = Files.createDirectories(Path.of(args[0]));
        // Taken before the recorder starts, so getData(start, ...) below asks for everything
        // recorded since then.
        Instant start = Instant.now();
        // build returns an Optional, and it is empty when no recorder is available, which ends the
        // program with IllegalStateException.
        JfrRecorder recorder = JfrRecorder.build(new JfrConfiguration() {
                    @Override
                    public boolean enabled() {
                        return true;
                    }

                    @Override
                    public String name() {
                        return "example";
                    }

                    @Override
                    public Optional<String> baseConfiguration() {
                        return Optional.of("default");
                    }

                    @Override
                    public Map<String, Map<String, String>> additionalEvents() {
                        // A "0 ms" threshold records every sleep, including the one-second
                        // Thread.sleep below.
                        return Map.of("jdk.ThreadSleep", Map.of("enabled", "true", "threshold", "0 ms"));
                    }
                })
                .orElseThrow(() -> new IllegalStateException("No JFR recorder available"));

        // The recorder is closed even if one of the writes below throws.
        try (recorder) {
            Optional<InputStream> previous = recorder.getDataFromPreviousRun();
            if (previous.isPresent()) {
                copy(previous.get(), out.resolve("previous.jfr"));
            } else {
                System.out.println("No data from a previous run");
            }

            // Gives the recording a second of data and produces a jdk.ThreadSleep event for it to
            // hold.
            Thread.sleep(1000);
            // An empty end time puts no upper bound on the data, and orElseThrow stops the example
            // if no data comes back.
            copy(recorder.getData(start, Optional.empty()).orElseThrow(), out.resolve("current.jfr"));
            recorder.consumeData(start, Optional.empty(), new JfrRecordingConsumer() {
                @Override
                public void acceptRecording(JfrRecordingOutput output) throws IOException {
                    // The bytes from output.write go unchanged into the file, which the .gz name
                    // marks as compressed.
                    try (OutputStream gzip = Files.newOutputStream(out.resolve("current.jfr.gz"))) {
                        output.write(gzip);
                    }
                    System.out.println("Wrote " + out.resolve("current.jfr.gz"));
                }

                @Override
                public void noJfrDataAvailable() {
                    System.out.println("No JFR data available");
                }
            });
            // Writes the running recording straight to the path, with no stream for the caller to
            // copy.
            recorder.dump(out.resolve("dump.jfr"));
            System.out.println("Wrote " + out.resolve("dump.jfr"));
        }
    }

    /**
     * Closes the input stream after copying, and REPLACE_EXISTING overwrites files left by an
     * earlier run into the same folder.
     */
    private static void copy(InputStream data, Path target) throws IOException {
        try (data) {
            Files.copy(data, target, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Wrote " + target);
    }
}
