/*
 * Checks that SettingsUtil.generateSettings flattens a base configuration and per-event additions
 * into "event#setting" keys. Base values pass through, some base events are dropped, and
 * additional settings override or extend the base.
 */
package com.palantir.jfr.logger.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import jdk.jfr.Configuration;

import org.junit.jupiter.api.Test;

class SettingsUtilTest {

    @Test
    void keepsAllowedBaseSettingsAndLetsAdditionalEventsWin() throws Exception {
        Configuration base = Configuration.getConfiguration("default");
        Map<String, String> settings = SettingsUtil.generateSettings(
                Optional.of(base),
                Map.of("jdk.ThreadSleep", Map.of("threshold", "0 ms"), "test.Custom", Map.of("enabled", "true")));

        assertEquals(base.getSettings().get("jdk.ThreadStart#enabled"), settings.get("jdk.ThreadStart#enabled"));
        // The default configuration does have SocketRead settings, so their absence from the
        // result shows that base events are filtered.
        assertTrue(base.getSettings().containsKey("jdk.SocketRead#enabled"));
        assertTrue(settings.keySet().stream().noneMatch(key -> key.startsWith("jdk.SocketRead#")));
        // The base threshold for jdk.ThreadSleep is replaced by "0 ms", and test.Custom, which is
        // absent from the base, is still added as test.Custom#enabled.
        assertEquals("0 ms", settings.get("jdk.ThreadSleep#threshold"));
        assertEquals("true", settings.get("test.Custom#enabled"));
    }
}
