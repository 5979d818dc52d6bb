/*
 * Resolves the fixed JFR locations under var/log/jfr, optionally beneath a directory prefix. Each
 * getter passes its constant relative path through maybePrefix, so with no prefix the paths stay
 * relative to the process working directory.
 */
package com.palantir.jfr.logger.impl;

import java.nio.file.Path;
import java.util.Optional;

final class JfrRecorderFilePaths {
    private static final Path PATH_TO_JFR_DIRECTORY = Path.of("var/log/jfr");
    private static final Path PATH_TO_JFR_REPOSITORY = PATH_TO_JFR_DIRECTORY.resolve("repository");
    private static final Path PATH_TO_PREVIOUS_RUN_JFR_FILE = PATH_TO_JFR_DIRECTORY.resolve("previous_run.jfr");
    private static final Path PATH_TO_CURRENT_RUN_JFR_FILE = PATH_TO_JFR_DIRECTORY.resolve("current_run.jfr");

    /**
     * Empty when built by create, present when built by createWithDirectoryPrefix, and fixed for
     * the object's life.
     */
    private final Optional<Path> maybeDirectoryPrefix;

    private JfrRecorderFilePaths(Optional<Path> maybeDirectoryPrefix) {
        this.maybeDirectoryPrefix = maybeDirectoryPrefix;
    }

    static JfrRecorderFilePaths create() {
        return new JfrRecorderFilePaths(Optional.empty());
    }

    static JfrRecorderFilePaths createWithDirectoryPrefix(Path directoryPrefix) {
        return new JfrRecorderFilePaths(Optional.of(directoryPrefix));
    }

    Path getPathToJfrRepository() {
        return maybePrefix(maybeDirectoryPrefix, PATH_TO_JFR_REPOSITORY);
    }

    Path getPathToPreviousRunJfrFile() {
        return maybePrefix(maybeDirectoryPrefix, PATH_TO_PREVIOUS_RUN_JFR_FILE);
    }

    Path getPathToCurrentRunJfrFile() {
        return maybePrefix(maybeDirectoryPrefix, PATH_TO_CURRENT_RUN_JFR_FILE);
    }

    Path getPathToJfrDirectory() {
        return maybePrefix(maybeDirectoryPrefix, PATH_TO_JFR_DIRECTORY);
    }

    private static Path maybePrefix(Optional<Path> prefixPath, Path path) {
        // Example: prefix /tmp/x gives /tmp/x/var/log/jfr/repository; with no prefix the relative
        // var/log/jfr/repository is returned unchanged.
        return prefixPath.map(prefix -> prefix.resolve(path)).orElse(path);
    }
}
