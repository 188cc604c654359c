/*
 * Validates a stored QR login key and its start time before a login is resumed, and checks whether
 * a Cookie header already holds a signed-in session. Both checks are static and keep no state.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import java.util.regex.Pattern;

final class AppLoginSession {
    /**
     * The age limit is 300000 ms (five minutes), and it is inclusive.
     */
    static final long MAX_AGE_MS = 5 * 60 * 1000L;
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_-]{16,128}");

    private AppLoginSession() {
    }

    /**
     * If startedAt is 1000 and now is 301000, the difference is exactly 300000, so this returns
     * true; at 301001 it returns false. A zero start time is rejected, and so is a clock that
     * reads earlier than the start.
     */
    static boolean isResumable(String key, long startedAtMs, long nowMs) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            return false;
        }
        return startedAtMs > 0L
                && nowMs >= startedAtMs
                && nowMs - startedAtMs <= MAX_AGE_MS;
    }

    static boolean hasAuthenticatedCookies(String cookieHeader) {
        return hasCookie(cookieHeader, "SESSDATA") && hasCookie(cookieHeader, "DedeUserID");
    }

    /**
     * Splits on ';' and trims each name and value. A name with no '=' or with an empty value does
     * not count, so "SESSDATA=abc; DedeUserID=" fails the second lookup.
     */
    private static boolean hasCookie(String cookieHeader, String name) {
        if (cookieHeader == null || cookieHeader.isBlank()) {
            return false;
        }
        for (String part : cookieHeader.split(";")) {
            int equals = part.indexOf('=');
            String cookieName = equals < 0 ? part.trim() : part.substring(0, equals).trim();
            String value = equals < 0 ? "" : part.substring(equals + 1).trim();
            if (name.equals(cookieName) && !value.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
