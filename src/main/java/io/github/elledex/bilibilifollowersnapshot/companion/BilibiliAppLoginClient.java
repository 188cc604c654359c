/*
 * Runs a QR-code login against the passport web endpoints. generate() fetches a key and a scan
 * URL, and CompanionPolicy checks that URL. poll(key) fetches the current status, maps its code to
 * a PollState and, only on success, attaches the Set-Cookie headers that pass a name and domain
 * filter. Every request goes through get(), which does not follow redirects, caps the body size
 * and rejects any status other than 200. The parse and validate methods take plain strings, so
 * they run without a network. Every failure reaches the caller as an IOException.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class BilibiliAppLoginClient {
    /**
     * These are values of data.code in a poll response. STATUS_SUCCESS is also the value required
     * for the top-level code of both responses.
     */
    static final int STATUS_SUCCESS = 0;
    static final int STATUS_WAITING_SCAN = 86101;
    static final int STATUS_WAITING_CONFIRM = 86090;
    static final int STATUS_EXPIRED = 86038;

    private static final String GENERATE_URL = "https://passport.bilibili.com/x/passport-login/web/qrcode/generate";
    private static final String POLL_URL = "https://passport.bilibili.com/x/passport-login/web/qrcode/poll?qrcode_key=";
    /**
     * The body limit is 262144 bytes, enforced by readLimited.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * This counts accepted headers only. Rejected headers do not use up the limit.
     */
    private static final int MAX_SET_COOKIE_HEADERS = 16;
    private static final int MAX_SET_COOKIE_HEADER_CHARS = 8192;

    private BilibiliAppLoginClient() {
    }

    /**
     * Response cookies are ignored here; only poll() passes them on.
     */
    static GeneratedLogin generate() throws IOException {
        final HttpResponse response = get(GENERATE_URL);
        return parseGenerateResponse(response.body);
    }

    /**
     * The key is checked against the same pattern before it is put into the query string. The URL
     * is then built and encoded.
     */
    static PollResult poll(String key) throws IOException {
        if (!isValidKey(key)) {
            throw new IOException("登录会话标识无效");
        }
        final HttpResponse response = get(POLL_URL + URLEncoder.encode(key, "UTF-8"));
        final PollResult parsed = parsePollResponse(response.body);
        // Waiting, expired and remote-error results go back unchanged with an empty cookie list.
        if (parsed.state != PollState.SUCCESS) {
            return parsed;
        }
        // This rebuilds the cookie-less success from classifyPollStatus so it carries the filtered
        // headers. The completion URL was already checked there.
        return PollResult.success(
                parsed.completionUrl,
                extractAllowedSessionCookieHeaders(response.setCookieHeaders)
        );
    }

    /**
     * The top-level code must be 0 and data must be an object. A missing qrcode_key or url becomes
     * "", which then fails validation. JSONException is wrapped so callers only handle
     * IOException.
     */
    static GeneratedLogin parseGenerateResponse(String body) throws IOException {
        try {
            final JSONObject root = new JSONObject(body);
            requireTopLevelSuccess(root);
            final JSONObject data = root.optJSONObject("data");
            if (data == null) {
                throw new IOException("登录服务没有返回会话数据");
            }
            return validateGeneratedLogin(
                    data.optString("qrcode_key", ""),
                    data.optString("url", "")
            );
        } catch (JSONException e) {
            throw new IOException("登录服务响应格式无效", e);
        }
    }

    static PollResult parsePollResponse(String body) throws IOException {
        try {
            final JSONObject root = new JSONObject(body);
            requireTopLevelSuccess(root);
            final JSONObject data = root.optJSONObject("data");
            if (data == null) {
                throw new IOException("登录服务没有返回轮询状态");
            }
            // A missing data.code becomes Integer.MIN_VALUE, which classifyPollStatus reports as
            // REMOTE_ERROR.
            return classifyPollStatus(data.optInt("code", Integer.MIN_VALUE), data.optString("url", ""));
        } catch (JSONException e) {
            throw new IOException("登录服务响应格式无效", e);
        }
    }

    private static HttpResponse get(String urlText) throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(urlText).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        // With redirects off, a 3xx status ends up in the status != 200 check and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty(
                "User-Agent",
                "BilibiliFollowerSnapshotCompanion/0.1.5 (Android)"
        );
        try {
            final int status = connection.getResponseCode();
            // The body is read before the status is checked. An oversized error body therefore
            // throws the size-limit error instead of the HTTP one, and a 2xx other than 200 is
            // read and then rejected.
            final InputStream input = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            final String body = input == null ? "" : readLimited(input);
            if (status != 200) {
                throw new IOException("登录服务 HTTP " + status);
            }
            final List<String> setCookieHeaders = new ArrayList<>();
            // getHeaderFields uses a null key for the status line. Header names are compared
            // without regard to case.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null
                        && "Set-Cookie".equalsIgnoreCase(header.getKey())
                        && header.getValue() != null) {
                    setCookieHeaders.addAll(header.getValue());
                }
            }
            return new HttpResponse(body, setCookieHeaders);
        } finally {
            // The connection is released on every path, including both throws above.
            connection.disconnect();
        }
    }

    /**
     * A header is kept only if it is non-blank, at most 8192 chars and free of CR and LF. Its
     * first name=value pair must have a non-empty name and value; for example, "SESSDATA=; Path=/"
     * has '=' as its last char and is skipped. The name must be on the allow list and the domain
     * must pass the check. Kept headers are returned whole, attributes included, in an
     * unmodifiable list.
     */
    static List<String> extractAllowedSessionCookieHeaders(List<String> setCookieHeaders) {
        if (setCookieHeaders == null || setCookieHeaders.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> filtered = new ArrayList<>();
        for (String header : setCookieHeaders) {
            if (filtered.size() >= MAX_SET_COOKIE_HEADERS) {
                break;
            }
            if (header == null
                    || header.isBlank()
                    || header.length() > MAX_SET_COOKIE_HEADER_CHARS
                    || header.indexOf('\r') >= 0
                    || header.indexOf('\n') >= 0) {
                continue;
            }
            final int firstSeparator = header.indexOf(';');
            final String nameValue = firstSeparator < 0 ? header : header.substring(0, firstSeparator);
            final int equals = nameValue.indexOf('=');
            if (equals <= 0 || equals == nameValue.length() - 1) {
                continue;
            }
            if (!isAllowedSessionCookieName(nameValue.substring(0, equals).trim())
                    || !hasAllowedCookieDomain(header)) {
                continue;
            }
            filtered.add(header);
        }
        return Collections.unmodifiableList(filtered);
    }

    private static boolean isAllowedSessionCookieName(String name) {
        return "SESSDATA".equals(name)
                || "DedeUserID".equals(name)
                || "DedeUserID__ckMd5".equals(name)
                || "bili_jct".equals(name)
                || "sid".equals(name)
                || "bili_ticket".equals(name)
                || "bili_ticket_expires".equals(name);
    }

    // A cookie without a Domain attribute is accepted; otherwise the domain must be bilibili.com.
    private static boolean hasAllowedCookieDomain(String setCookie) {
        // Every segment is scanned, the leading name=value included. That pair never reads as a
        // domain attribute, because its name has already passed the allow list. The first Domain
        // attribute decides the result: ".Bilibili.COM" is lowered and stripped to the bare domain
        // and accepted, while any subdomain value is rejected.
        for (String attribute : setCookie.split(";")) {
            final String trimmed = attribute.trim();
            final int equals = trimmed.indexOf('=');
            if (equals <= 0 || !"domain".equalsIgnoreCase(trimmed.substring(0, equals).trim())) {
                continue;
            }
            String domain = trimmed.substring(equals + 1).trim().toLowerCase(Locale.ROOT);
            while (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            return "bilibili.com".equals(domain);
        }
        return true;
    }

    /**
     * The size is checked before each write, so the buffer never exceeds the limit. For example,
     * with 260000 bytes held and 4096 more read, 264096 is over 262144 and the read throws.
     * Decoding happens once at the end, so UTF-8 characters split across reads stay intact. The
     * source stream is closed by the try block.
     */
    private static String readLimited(InputStream source) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             InputStream input = source) {
            final byte[] buffer = new byte[4096];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("登录服务响应超过大小限制");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void requireTopLevelSuccess(JSONObject response) throws IOException {
        // A missing code reads as Integer.MIN_VALUE and shows up in the thrown message.
        final int code = response.optInt("code", Integer.MIN_VALUE);
        if (code != STATUS_SUCCESS) {
            throw new IOException("登录服务业务码 " + code);
        }
    }

    private static boolean isValidKey(String key) {
        // This is the same pattern as AppLoginSession, and String.matches requires the whole key
        // to match.
        return key != null && key.matches("[A-Za-z0-9_-]{16,128}");
    }

    static GeneratedLogin validateGeneratedLogin(String key, String scanUrl) throws IOException {
        // The scan URL must carry this exact key, so a response cannot pair one key with another
        // key's URL.
        if (!isValidKey(key) || !CompanionPolicy.isSameDeviceScanUrl(scanUrl, key)) {
            throw new IOException("登录服务返回了不受支持的确认地址");
        }
        return new GeneratedLogin(key, scanUrl);
    }

    /**
     * Only the success path validates a URL. An unknown code is returned as REMOTE_ERROR carrying
     * that code, not thrown.
     */
    static PollResult classifyPollStatus(int code, String completionUrl) throws IOException {
        if (code == STATUS_SUCCESS) {
            if (!CompanionPolicy.isAllowedQrCompletionUrl(completionUrl)) {
                throw new IOException("登录完成地址未通过校验");
            }
            return PollResult.success(completionUrl);
        }
        if (code == STATUS_WAITING_SCAN) {
            return PollResult.waitingScan();
        }
        if (code == STATUS_WAITING_CONFIRM) {
            return PollResult.waitingConfirm();
        }
        if (code == STATUS_EXPIRED) {
            return PollResult.expired();
        }
        return PollResult.remoteError(code);
    }

    enum PollState {
        WAITING_SCAN,
        WAITING_CONFIRM,
        SUCCESS,
        EXPIRED,
        REMOTE_ERROR
    }

    static final class GeneratedLogin {
        final String key;
        final String scanUrl;

        GeneratedLogin(String key, String scanUrl) {
            this.key = key;
            this.scanUrl = scanUrl;
        }
    }

    /**
     * The constructor is private, so results come only from the factories. For known states
     * remoteCode repeats the matching status constant. completionUrl is "" everywhere except
     * success.
     */
    static final class PollResult {
        final PollState state;
        final String completionUrl;
        final int remoteCode;
        final List<String> sessionCookieHeaders;

        private PollResult(
                PollState state,
                String completionUrl,
                int remoteCode,
                List<String> sessionCookieHeaders
        ) {
            this.state = state;
            this.completionUrl = completionUrl;
            this.remoteCode = remoteCode;
            this.sessionCookieHeaders = sessionCookieHeaders;
        }

        static PollResult waitingScan() {
            return new PollResult(PollState.WAITING_SCAN, "", STATUS_WAITING_SCAN, Collections.emptyList());
        }

        static PollResult waitingConfirm() {
            return new PollResult(PollState.WAITING_CONFIRM, "", STATUS_WAITING_CONFIRM, Collections.emptyList());
        }

        /**
         * classifyPollStatus uses this form, and poll() later swaps in the real cookie list.
         */
        static PollResult success(String completionUrl) {
            return success(completionUrl, Collections.emptyList());
        }

        static PollResult success(String completionUrl, List<String> sessionCookieHeaders) {
            return new PollResult(PollState.SUCCESS, completionUrl, STATUS_SUCCESS, sessionCookieHeaders);
        }

        static PollResult expired() {
            return new PollResult(PollState.EXPIRED, "", STATUS_EXPIRED, Collections.emptyList());
        }

        static PollResult remoteError(int code) {
            return new PollResult(PollState.REMOTE_ERROR, "", code, Collections.emptyList());
        }
    }

    /**
     * Holds the decoded body and the raw Set-Cookie values gathered by get().
     */
    private static final class HttpResponse {
        final String body;
        final List<String> setCookieHeaders;

        HttpResponse(String body, List<String> setCookieHeaders) {
            this.body = body;
            this.setCookieHeaders = setCookieHeaders;
        }
    }
}
