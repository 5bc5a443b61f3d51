/*
 * Picks HTTP or HTTPS for device traffic, with HTTP as the fallback constant. Its case-insensitive
 * name lookup returns null for null, blank or unknown input.
 */
package com.fendenex.common.protocol.http;

/**
 * HTTP protocol variant used to talk to a device
 */
public enum HttpProtocolToUse {
    HTTPS,
    HTTP;

    public static final HttpProtocolToUse DEFAULT = HTTP;

    public static HttpProtocolToUse lookup(String version) {
        HttpProtocolToUse toReturn = null;

        if (version != null && version.trim().length() > 0) {
            // try name
            try {
                toReturn = Enum.valueOf(HttpProtocolToUse.class, version.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                toReturn = null;
            }
        }

        return toReturn;
    }

    /**
     * True only for HTTP; HTTPS returns false.
     */
    public boolean useHttp() {
        return this.equals(HTTP);
    }
}
