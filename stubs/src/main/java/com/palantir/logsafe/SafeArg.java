// Stand-in for the com.palantir.logsafe package, which is not taken from a registry here:
// only the members this project calls.
package com.palantir.logsafe;

/**
 * A named value that the logger writes as name=value after the message.
 */
public final class SafeArg<T> {
    private final String name;
    private final T value;

    private SafeArg(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public static <T> SafeArg<T> of(String name, T value) {
        return new SafeArg<>(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
