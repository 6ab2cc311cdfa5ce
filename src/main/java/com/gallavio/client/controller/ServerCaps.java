package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

/**
 * What the server can do, worked out from its SAPI version (as stored in the configuration by
 * ServerCapsHandler). Versions are dotted numbers, compared part by part: "1.10" > "1.9".
 */
public class ServerCaps {

    public enum Feature {
        TRASH("1.6"),
        FOLDER_SYNC("1.8");

        private final String minVersion;

        private Feature(String minVersion) {
            this.minVersion = minVersion;
        }
    }

    private final String sapiVersion;

    private ServerCaps(String sapiVersion) {
        this.sapiVersion = sapiVersion;
    }

    public static ServerCaps from(Configuration configuration) {
        return new ServerCaps(configuration.getSapiVersion());
    }

    /**
     * @return true if the server's version is at least the feature's
     * @throws UnknownSapiVersionException if the version is not known or not a dotted number
     */
    public boolean isSupported(Feature feature) throws UnknownSapiVersionException {
        // A null or empty version throws rather than counting as unsupported.
        if (sapiVersion == null || sapiVersion.length() == 0) {
            throw new UnknownSapiVersionException("SAPI version unknown");
        }
        try {
            // Only the server version is trimmed; a part that is not a number, such as "8-beta",
            // throws.
            String[] have = sapiVersion.trim().split("\\.");
            String[] need = feature.minVersion.split("\\.");
            // Missing parts count as 0: "1.8" equals "1.8.0", and "2" beats "1.8" at the first
            // part.
            for (int i = 0; i < Math.max(have.length, need.length); i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int n = i < need.length ? Integer.parseInt(need[i]) : 0;
                if (h != n) {
                    return h > n;
                }
            }
            // Equal versions mean supported.
            return true;
        } catch (NumberFormatException e) {
            throw new UnknownSapiVersionException("Invalid SAPI version: " + sapiVersion);
        }
    }
}
