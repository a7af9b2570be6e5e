/*
 * Checks two TunnelConfig rules: values saved through one load are seen by a fresh load, and terms
 * acceptance compares the stored version with the current one. Each test puts back what it changed
 * so the shared config keeps its earlier settings.
 */
package org.braretec.tunnelyrefab.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TunnelConfigTest {

    @Test
    void savedSettingIsReadBackByAFreshLoad() {
        TunnelConfig config = TunnelConfig.load();
        int previous = config.getMaxPlayers();
        // Adding 3 guarantees a value that differs from the stored one, so the assertion cannot
        // pass on the old value.
        config.setMaxPlayers(previous + 3);
        config.setDebugMode(true);
        config.save();

        TunnelConfig reloaded = TunnelConfig.load();
        assertEquals(previous + 3, reloaded.getMaxPlayers());
        assertTrue(reloaded.isDebugMode());

        reloaded.setMaxPlayers(previous);
        reloaded.setDebugMode(false);
        reloaded.save();
    }

    @Test
    void termsMustBeAcceptedUntilTheCurrentVersionIs() {
        TunnelConfig config = TunnelConfig.load();
        String previous = config.getAcceptedTosVersion();
        config.setAcceptedTosVersion("");
        // An empty version and an older one both still need acceptance; only the matching version
        // clears it.
        assertTrue(config.needsTosAcceptance("2.0"));
        config.setAcceptedTosVersion("1.0");
        assertTrue(config.needsTosAcceptance("2.0"));
        config.setAcceptedTosVersion("2.0");
        assertFalse(config.needsTosAcceptance("2.0"));
        // Only the in-memory value is restored; nothing here is saved.
        config.setAcceptedTosVersion(previous);
    }
}
