/*
 * Tests JfrRecorderUtil.assembleJfrFilesAndCleanup, which joins the .jfr chunks found under a
 * repository into one target file and removes its inputs. Files hold plain text so that the joined
 * order can be read back as a string. When there are no chunks, the current-run file is moved to
 * the target only if it is not empty.
 */
package com.palantir.jfr.logger.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JfrRecorderUtilTest {
    @TempDir
    Path dir;

    @Test
    void joinsChunksInFileNameOrderAndCleansUp() throws IOException {
        Path repository = Files.createDirectories(dir.resolve("repository"));
        // The chunks sit in different subdirectories, and b/1.jfr still comes first: ordering goes
        // by file name, not by directory.
        write(repository.resolve("a/2.jfr"), "second");
        write(repository.resolve("b/1.jfr"), "first");
        // Not a .jfr file, so its text is left out of the result, yet the cleanup still removes
        // it.
        write(repository.resolve("a/0.txt"), "skipped");
        Path current = write(dir.resolve("current_run.jfr"), "current");

        JfrRecorderUtil.assembleJfrFilesAndCleanup(repository, current, dir.resolve("previous_run.jfr"));

        assertEquals("firstsecond", Files.readString(dir.resolve("previous_run.jfr")));
        try (var left = Files.list(repository)) {
            assertEquals(0, left.count());
        }
        assertFalse(Files.exists(current));
    }

    @Test
    void movesOnlyANonEmptyCurrentRunWhenThereAreNoChunks() throws IOException {
        Path repository = Files.createDirectories(dir.resolve("repository"));
        // With no chunks and an empty current run, no target is created.
        Path current = write(dir.resolve("current_run.jfr"), "");
        Path target = dir.resolve("previous_run.jfr");

        JfrRecorderUtil.assembleJfrFilesAndCleanup(repository, current, target);
        assertFalse(Files.exists(target));

        write(current, "current");
        JfrRecorderUtil.assembleJfrFilesAndCleanup(repository, current, target);
        assertEquals("current", Files.readString(target));
        assertFalse(Files.exists(current));
    }

    @Test
    void refusesATargetThatIsNotAJfrFile() {
        // The target must end in .jfr, and this check fails the call before any files are touched.
        assertThrows(
                SafeIllegalArgumentException.class,
                () -> JfrRecorderUtil.assembleJfrFilesAndCleanup(dir, dir.resolve("c.jfr"), dir.resolve("out.txt")));
    }

    private static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
