// Stand-in for the com.palantir.logsafe package, which is not taken from a registry here:
// only the members this project calls.
package com.palantir.logsafe.exceptions;

public final class SafeIllegalStateException extends IllegalStateException {
    public SafeIllegalStateException(String message) {
        super(message);
    }
}
