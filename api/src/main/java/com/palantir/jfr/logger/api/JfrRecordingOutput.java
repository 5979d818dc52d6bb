/*
 * JFR recording content that is written on demand to a stream the caller supplies.
 */
package com.palantir.jfr.logger.api;

import java.io.IOException;
import java.io.OutputStream;

public interface JfrRecordingOutput {
    void write(OutputStream out) throws IOException;
}
