/*
 * Stand-in for the Bilibili passport QR login endpoints (a sign-in service that no machine here
 * has). It is not the real service: an HTTPS server on 127.0.0.1:443 that answers the two GETs
 * BilibiliAppLoginClient makes, so that the official-app login runs end to end. The app keeps its
 * URLs; the JVM properties jdk.net.hosts.file (stubs/passport-hosts) and javax.net.ssl.trustStore
 * (made by the build) point passport.bilibili.com at it. Start it alone with
 *     java stubs/PassportStandIn.java target/passport-standin.p12
 */
package io.github.elledex.bilibilifollowersnapshot.companion.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PassportStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String SCAN_URL =
            "https://account.bilibili.com/h5/account-h5/auth/scan-web?navhide=1&callback=close&qrcode_key=";

    private final SecureRandom random = new SecureRandom();
    /** Polls answered so far for each key this stand-in made. */
    private final Map<String, Integer> polls = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private PassportStandIn(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStorePath)) {
            keyStore.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/x/passport-login/web/qrcode/generate", this::generate);
        server.createContext("/x/passport-login/web/qrcode/poll", this::poll);
    }

    public static PassportStandIn start(String keyStorePath) throws Exception {
        PassportStandIn standIn = new PassportStandIn(keyStorePath);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private void generate(HttpExchange exchange) throws IOException {
        String key = randomText(ALPHABET, 32);
        polls.put(key, 0);
        answer(exchange, "{\"code\":0,\"message\":\"0\",\"data\":{\"url\":\"" + SCAN_URL + key
                + "\",\"qrcode_key\":\"" + key + "\"}}");
    }

    private void poll(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String key = query != null && query.startsWith("qrcode_key=") ? query.substring(11) : "";
        Integer count = key.isEmpty() ? null : polls.computeIfPresent(key, (ignored, value) -> value + 1);
        // The real passport service moves a key forward only as a user scans and confirms in the
        // app, and it expires keys after a time limit. This stub picks its answer by poll count
        // alone, keeps a key until its third poll succeeds, and treats a key as invalid only if it
        // never made it or it has already been used.
        if (count == null) {
            answerPoll(exchange, 86038, "二维码已失效", "");
        } else if (count == 1) {
            answerPoll(exchange, 86101, "未扫码", "");
        } else if (count == 2) {
            answerPoll(exchange, 86090, "二维码已扫码未确认", "");
        } else {
            polls.remove(key);
            String mid = randomText("123456789", 9);
            String sessdata = randomText(ALPHABET, 24);
            String[][] cookies = {{"SESSDATA", sessdata}, {"DedeUserID", mid},
                    {"DedeUserID__ckMd5", randomText("0123456789abcdef", 16)},
                    {"bili_jct", randomText("0123456789abcdef", 32)}};
            StringBuilder bridge = new StringBuilder(
                    "https://passport.biligame.com/x/passport-login/web/crossDomain?");
            for (String[] cookie : cookies) {
                bridge.append(cookie[0]).append('=').append(cookie[1]).append('&');
                exchange.getResponseHeaders().add("Set-Cookie", cookie[0] + "=" + cookie[1]
                        + "; Path=/; Domain=.bilibili.com; Max-Age=15552000; Secure");
            }
            bridge.append("gourl=").append(URLEncoder.encode("https://www.bilibili.com/", StandardCharsets.UTF_8))
                    .append("&first_domain=.bilibili.com");
            answerPoll(exchange, 0, "", bridge.toString());
        }
    }

    private static void answerPoll(HttpExchange exchange, int code, String message, String url)
            throws IOException {
        // The real service returns a refresh_token with a successful login, but this stub always
        // sends an empty one.
        answer(exchange, "{\"code\":0,\"message\":\"0\",\"data\":{\"url\":\"" + url
                + "\",\"refresh_token\":\"\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "target/passport-standin.p12");
        System.out.println("passport stand-in listening on https://127.0.0.1:443");
    }
}
