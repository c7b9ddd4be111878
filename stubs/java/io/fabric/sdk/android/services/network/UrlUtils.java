// Stand-in for the Fabric SDK's URL helper, written for this app's build; not the real library.
package io.fabric.sdk.android.services.network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL helpers. */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Percent-encodes {@code s} as UTF-8 using {@link URLEncoder}, then writes spaces as "%20"
     * instead of URLEncoder's "+" (a literal "+" in the input has already become "%2B").
     * A null input gives null and an empty input gives "", so callers that skip a null or empty
     * term still skip it.
     */
    public static String percentEncode(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
