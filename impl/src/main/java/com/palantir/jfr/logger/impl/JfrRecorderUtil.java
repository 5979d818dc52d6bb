/*
 * Filesystem helpers for JFR data: rebuilding one file from repository chunks, moving a finished
 * current run file over the previous run file, and joining two optional streams.
 * assembleJfrFilesAndCleanup gathers readable .jfr files anywhere under the repository, sorted by
 * file name, and appends them into the target. After that it deletes the repository's contents and
 * the current run file. With no chunks it falls back to the move.
 */
package com.palantir.jfr.logger.impl;

import com.google.common.collect.Ordering;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

final class JfrRecorderUtil {
    private JfrRecorderUtil() {}

    private static final SafeLogger log = SafeLoggerFactory.get(JfrRecorderUtil.class);

    /**
     * Assemble data from repository chunks into the target file, then clear the repository and delete the current
     * run file.
     */
    static void assembleJfrFilesAndCleanup(Path repository, Path currentRunFile, Path target) throws IOException {
        // Any target name not ending in .jfr throws before the repository is read.
        if (!target.getFileName().toString().endsWith(".jfr")) {
            throw new SafeIllegalArgumentException("Trying to reconstruct into a non-JFR file");
        }

        List<Path> sourceChunks = chunks(repository);
        // With no chunks nothing in the repository is deleted; a non-empty current run file
        // becomes the target instead.
        if (sourceChunks.isEmpty()) {
            log.debug("No chunks in repository");
            saveCurrentRunDestinationInPreviousRunFile(currentRunFile, target);
            return;
        }

        // The target is truncated and chunks are appended byte for byte in sorted order; an
        // exception here skips the deletions below, leaving the repository and current run file in
        // place.
        try (FileOutputStream os = new FileOutputStream(target.toFile())) {
            for (Path from : sourceChunks) {
                try (FileInputStream is = new FileInputStream(from.toFile())) {
                    long bytesCopied = is.transferTo(os);
                    if (log.isDebugEnabled()) {
                        // Log the debug lazily
                        log.debug(
                                "Number of bytes in chunk",
                                SafeArg.of("Chunk path", from),
                                SafeArg.of("Bytes copied", bytesCopied));
                    }
                }
            }
        }

        // Deletion only follows a complete copy of every chunk.
        deleteContentsOfDirectory(repository);
        Files.deleteIfExists(currentRunFile);
    }

    /**
     * Moves the current run file over the previous run file only when it exists and has a non-zero
     * size; every failure is logged, never thrown.
     */
    static void saveCurrentRunDestinationInPreviousRunFile(Path currentRunFile, Path previousRunFile) {
        if (!Files.exists(currentRunFile)) {
            log.debug("Current run file is not saved.");
            return;
        }

        // Starts true so a size that can't be read counts as empty and the move is skipped.
        boolean empty = true;
        try {
            empty = Files.size(currentRunFile) == 0;
        } catch (IOException e) {
            log.warn("Couldn't check if current run file is empty", e);
        }

        if (empty) {
            log.debug("Current run file is empty or unknown. Not saving to previous_run.jfr");
            return;
        }

        try {
            log.debug("Found a non-empty current run file. Saving current recording in previous_run.jfr");
            Files.move(currentRunFile, previousRunFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warn("Couldn't save previous_run.jfr", e);
        }
    }

    /**
     * Deletes every file and nested directory under the path but keeps the path itself.
     */
    private static void deleteContentsOfDirectory(Path directoryPath) throws IOException {
        if (!Files.isDirectory(directoryPath)) {
            throw new SafeIllegalArgumentException("Expected a path to a directory");
        }

        Files.walkFileTree(directoryPath, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes _unused)
                    throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException _unused)
                    throws IOException {
                // postVisitDirectory runs after a directory's files are deleted, so each nested
                // directory is already empty here; the root is skipped.
                if (!dir.equals(directoryPath)) {
                    Files.deleteIfExists(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Collects readable .jfr files at any depth. Sorting compares only file names,
     * lexicographically, so b_10.jfr comes before b_2.jfr whatever subdirectory either is in.
     */
    private static List<Path> chunks(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            throw new SafeIllegalArgumentException("Can only re-assemble from a repository");
        }

        List<Path> files = new ArrayList<>();
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes _unused) {
                if (isReadableJfrFile(file)) {
                    files.add(file);
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path path, IOException _unusedIoException) {
                // Returning CONTINUE keeps walking, so an unreadable entry is left out instead of
                // failing assembly.
                log.warn("Failed to visit file in JFR repository", SafeArg.of("path", path));
                return FileVisitResult.CONTINUE;
            }
        });

        files.sort(Ordering.natural().onResultOf(Path::getFileName));
        return files;
    }

    private static boolean isReadableJfrFile(Path file) {
        return !Files.isDirectory(file)
                && Files.isReadable(file)
                && file.getFileName().toString().endsWith(".jfr");
    }

    /**
     * Returns whichever side is present, or a SequenceInputStream that reads all of left and then
     * right; closing it closes both.
     */
    static Optional<InputStream> assembleStreams(Optional<InputStream> left, Optional<InputStream> right) {
        if (left.isEmpty() && right.isEmpty()) {
            return Optional.empty();
        }

        if (right.isEmpty()) {
            return left;
        }

        if (left.isEmpty()) {
            return right;
        }

        return Optional.of(new SequenceInputStream(left.get(), right.get()));
    }
}
