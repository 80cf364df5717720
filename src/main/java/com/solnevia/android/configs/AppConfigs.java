/*
 * Supplies the server and search addresses and the app version. getProperty runs on every call, so
 * a property set later takes effect at the next call. An unset property falls back to the built-in
 * default.
 */
package com.solnevia.android.configs;

import com.solnevia.android.BuildConfig;

/**
 * Addresses and version, read from Java system properties where they can be set.
 */
public class AppConfigs {

    /**
     * WebSocket URI of the server, from the "mia.server" property.
     */
    public static String getMiaServerHost() {
        return System.getProperty("mia.server", "ws://127.0.0.1:8765/");
    }

    /**
     * Base address of the music search site, from the "mia.search" property.
     */
    public static String getSearchSite() {
        return System.getProperty("mia.search", "http://www.xiami.com");
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
