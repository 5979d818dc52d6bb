/*
 * Callback that receives either a writable JFR recording or a notice that no data exists.
 */
package com.palantir.jfr.logger.api;

import java.io.IOException;

public interface JfrRecordingConsumer {
    void acceptRecording(JfrRecordingOutput output) throws IOException;

    void noJfrDataAvailable();
}
