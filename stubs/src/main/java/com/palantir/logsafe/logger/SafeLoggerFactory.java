// Stand-in for the com.palantir.logsafe package, which is not taken from a registry here:
// only the members this project calls.
package com.palantir.logsafe.logger;

import java.util.logging.Logger;

public final class SafeLoggerFactory {
    private SafeLoggerFactory() {}

    public static SafeLogger get(Class<?> clazz) {
        return new SafeLogger(Logger.getLogger(clazz.getName()));
    }
}
