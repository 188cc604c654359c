/*
 * Holds the static rules the app uses to decide which URLs to accept and how to treat export file
 * names. Each URL check first goes through parseHttps, which returns false for anything that is
 * not https with a host, and then compares the lower-cased host and, where needed, the exact path
 * or decoded query parameters. Cross-domain login bridge URLs pass only when their gourl target
 * lies under the main site domain. File names must pass isToolFileName before sanitizeFileName
 * shortens them.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Locale;

public final class CompanionPolicy {
    /**
     * The limit is 16777216 bytes.
     */
    public static final int MAX_EXPORT_BYTES = 16 * 1024 * 1024;
    public static final int MODE_DOWNLOADS = 0;
    public static final int MODE_CHOOSE_FILE = 1;
    public static final int MODE_REMEMBER_TREE = 2;

    private CompanionPolicy() {
    }

    /**
     * Paths must match exactly, so a trailing slash fails, and the query is ignored.
     */
    public static boolean isSnapshotTarget(String url) {
        final URI uri = parseHttps(url);
        if (uri == null) {
            return false;
        }
        final String host = lower(uri.getHost());
        final String path = uri.getPath() == null ? "" : uri.getPath();
        return ("space.bilibili.com".equals(host) && "/h5/follow".equals(path))
                || ("www.bilibili.com".equals(host) && "/h5/follow/newFans".equals(path));
    }

    public static boolean isAllowedTopLevelNavigation(String url) {
        final URI uri = parseHttps(url);
        if (uri == null) {
            return false;
        }
        final String host = lower(uri.getHost());
        // The suffix checks include the dot, so only real subdomains match, not hosts that merely
        // end in the same letters.
        return "bilibili.com".equals(host)
                || host.endsWith(".bilibili.com")
                || "bilibili.tv".equals(host)
                || host.endsWith(".bilibili.tv")
                || "b23.tv".equals(host)
                || isBilibiliLoginBridge(uri);
    }

    public static boolean isSameDeviceScanUrl(String url, String expectedKey) {
        final URI uri = parseHttps(url);
        if (uri == null
                || !"account.bilibili.com".equals(lower(uri.getHost()))
                || !"/h5/account-h5/auth/scan-web".equals(uri.getPath())) {
            return false;
        }
        // Values are compared after URL decoding. The callback must be absent, blank or exactly
        // "close".
        final String key = queryParameter(uri, "qrcode_key");
        if (expectedKey == null || !expectedKey.equals(key)) {
            return false;
        }
        final String callback = queryParameter(uri, "callback");
        return callback == null || callback.isBlank() || "close".equals(callback);
    }

    public static boolean isAllowedQrCompletionUrl(String url) {
        final URI uri = parseHttps(url);
        if (uri == null) {
            return false;
        }
        final String host = lower(uri.getHost());
        // The game passport host is allowed only as a login bridge. The other three hosts are
        // accepted with any path.
        if ("passport.biligame.com".equals(host)) {
            return isBilibiliLoginBridge(uri);
        }
        return "passport.bilibili.com".equals(host)
                || "www.bilibili.com".equals(host)
                || "space.bilibili.com".equals(host);
    }

    public static boolean isPostLoginLanding(String url) {
        final URI uri = parseHttps(url);
        if (uri == null) {
            return false;
        }
        final String host = lower(uri.getHost());
        return "www.bilibili.com".equals(host)
                || "space.bilibili.com".equals(host)
                || "m.bilibili.com".equals(host);
    }

    public static boolean isToolFileName(String value) {
        // The name must be 8 to 220 chars, start with the fixed prefix, and end in .json or .csv
        // in any case. It must contain no control chars and none of the characters that Windows
        // forbids in file names.
        if (value == null || value.length() < 8 || value.length() > 220 || !value.startsWith("B站粉丝")) {
            return false;
        }
        final String lower = value.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".json") && !lower.endsWith(".csv")) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            final char ch = value.charAt(index);
            if (ch < 0x20 || ch == '/' || ch == '\\' || ch == ':' || ch == '*'
                    || ch == '?' || ch == '"' || ch == '<' || ch == '>' || ch == '|') {
                return false;
            }
        }
        return true;
    }

    public static String sanitizeFileName(String value) {
        if (!isToolFileName(value)) {
            throw new IllegalArgumentException("unsupported tool file name");
        }
        // Runs of whitespace collapse to one space. A 200-char .json name becomes its first 175
        // chars plus ".json", which is 180.
        final String normalized = value.trim().replaceAll("\\s+", " ");
        if (normalized.length() <= 180) {
            return normalized;
        }
        final String extension = normalized.toLowerCase(Locale.ROOT).endsWith(".csv") ? ".csv" : ".json";
        return normalized.substring(0, 180 - extension.length()) + extension;
    }

    public static String mimeFor(String fileName) {
        // Any other name, including null, maps to JSON.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".csv")
                ? "text/csv"
                : "application/json";
    }

    public static int normalizeMode(int value) {
        // Out-of-range values fall back to downloads; for example, 5 gives 0 and -1 gives 0.
        return value < MODE_DOWNLOADS || value > MODE_REMEMBER_TREE ? MODE_DOWNLOADS : value;
    }

    private static URI parseHttps(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            final URI uri = new URI(url);
            // The scheme is compared without regard to case. A URI with no parsed host, such as an
            // opaque one, is rejected.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null ? uri : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean isBilibiliLoginBridge(URI uri) {
        if (!"passport.biligame.com".equals(lower(uri.getHost()))) {
            return false;
        }
        final String path = uri.getPath() == null ? "" : uri.getPath();
        if (!"/x/passport-login/web/crossDomain".equals(path) && !"/crossDomain".equals(path)) {
            return false;
        }
        // The gourl value must itself be https with a host, and that host must be the main domain
        // or a subdomain of it. first_domain is optional, but if it is present it must equal the
        // dotted domain, ignoring case.
        final URI gourl = parseHttps(queryParameter(uri, "gourl"));
        if (gourl == null) {
            return false;
        }
        final String host = lower(gourl.getHost());
        if (!"bilibili.com".equals(host) && !host.endsWith(".bilibili.com")) {
            return false;
        }
        final String firstDomain = queryParameter(uri, "first_domain");
        return firstDomain == null || ".bilibili.com".equalsIgnoreCase(firstDomain);
    }

    /**
     * The raw query is split on '&' and each name is decoded; the first matching name wins. A
     * malformed escape in any pair checked before a match returns null for the whole lookup.
     */
    private static String queryParameter(URI uri, String name) {
        final String query = uri.getRawQuery();
        if (query == null || query.isBlank()) {
            return null;
        }
        for (String pair : query.split("&")) {
            final int equals = pair.indexOf('=');
            final String rawName = equals < 0 ? pair : pair.substring(0, equals);
            final String rawValue = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                if (name.equals(URLDecoder.decode(rawName, "UTF-8"))) {
                    return URLDecoder.decode(rawValue, "UTF-8");
                }
            } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
                return null;
            }
        }
        return null;
    }

    private static String lower(String value) {
        // Null becomes "", so callers can call equals and endsWith on the result without a null
        // check.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
