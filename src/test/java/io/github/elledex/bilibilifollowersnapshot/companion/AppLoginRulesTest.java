/*
 * Tests the pure rules behind the official-app QR login. These rules decide when a stored login
 * session may resume, when a cookie string counts as signed in, how the generate and poll answers
 * are parsed and checked, and which Set-Cookie headers are kept. Each test calls the static
 * helpers directly with hand-built strings, so no network or Android runtime takes part.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** AppLoginSession and the parsing rules of BilibiliAppLoginClient. */
public class AppLoginRulesTest {
    /**
     * Sixteen characters; the resume test shows this length passes while a five-character key
     * fails.
     */
    private static final String KEY = "abcdefghijklmnop";
    /**
     * Prefix a generated answer's url must have, followed by the same key it reports in
     * qrcode_key.
     */
    private static final String SCAN = "https://account.bilibili.com/h5/account-h5/auth/scan-web?qrcode_key=";
    /**
     * A completion URL that a successful poll must hand back unchanged.
     */
    private static final String BRIDGE = "https://passport.biligame.com/crossDomain?gourl=https%3A%2F%2Fwww.bilibili.com%2F";

    @Test
    public void sessionsResumeOnlyWithAValidKeyWithinTheirAge() {
        // The age window is inclusive: created at 1000, checking at exactly 1000 + MAX_AGE_MS
        // still resumes, one millisecond later does not, and a clock earlier than creation (999)
        // is refused.
        assertTrue(AppLoginSession.isResumable(KEY, 1000L, 1000L + AppLoginSession.MAX_AGE_MS));
        assertFalse(AppLoginSession.isResumable(KEY, 1000L, 1001L + AppLoginSession.MAX_AGE_MS));
        assertFalse(AppLoginSession.isResumable(KEY, 1000L, 999L));
        // A creation time of zero is refused even inside the window.
        assertFalse(AppLoginSession.isResumable(KEY, 0L, 1L));
        assertFalse(AppLoginSession.isResumable("short", 1000L, 1000L));
        // A key followed by extra query text is refused, like short and null keys.
        assertFalse(AppLoginSession.isResumable(KEY + "&x=1", 1000L, 1000L));
        assertFalse(AppLoginSession.isResumable(null, 1000L, 1000L));
    }

    @Test
    public void authenticatedCookiesNeedSessionAndUser() {
        // SESSDATA with a non-empty value and DedeUserID must both be present; names match exactly
        // and case-sensitively, so sessdata or DedeUserID__ckMd5 do not count.
        assertTrue(AppLoginSession.hasAuthenticatedCookies("a=1; SESSDATA=s; DedeUserID=42"));
        assertFalse(AppLoginSession.hasAuthenticatedCookies("SESSDATA=; DedeUserID=42"));
        assertFalse(AppLoginSession.hasAuthenticatedCookies("SESSDATA=s; DedeUserID__ckMd5=x"));
        assertFalse(AppLoginSession.hasAuthenticatedCookies("sessdata=s; DedeUserID=42"));
        assertFalse(AppLoginSession.hasAuthenticatedCookies(null));
    }

    @Test
    public void generateAnswersAreParsedAndChecked() throws IOException {
        BilibiliAppLoginClient.GeneratedLogin login = BilibiliAppLoginClient.parseGenerateResponse(
                "{\"code\":0,\"data\":{\"qrcode_key\":\"" + KEY + "\",\"url\":\"" + SCAN + KEY + "\"}}");
        assertEquals(KEY, login.key);
        assertEquals(SCAN + KEY, login.scanUrl);
        // Each body must raise IOException: a non-zero outer code, a missing data object, text
        // that is not JSON, and a url whose key differs from qrcode_key.
        for (String body : new String[] {"{\"code\":-412,\"data\":{}}", "{\"code\":0}", "not json",
                "{\"code\":0,\"data\":{\"qrcode_key\":\"" + KEY + "\",\"url\":\"" + SCAN + "other\"}}"}) {
            assertThrows(body, IOException.class, () -> BilibiliAppLoginClient.parseGenerateResponse(body));
        }
    }

    @Test
    public void pollStatesAreClassified() throws IOException {
        // The inner data.code chooses the state: 86101 waits for a scan, 86090 waits for
        // confirmation, 86038 has expired, and any other code such as 86039 becomes REMOTE_ERROR
        // with the code kept.
        assertEquals(BilibiliAppLoginClient.PollState.WAITING_SCAN, poll(86101).state);
        assertEquals(BilibiliAppLoginClient.PollState.WAITING_CONFIRM, poll(86090).state);
        assertEquals(BilibiliAppLoginClient.PollState.EXPIRED, poll(86038).state);
        BilibiliAppLoginClient.PollResult other = poll(86039);
        assertEquals(BilibiliAppLoginClient.PollState.REMOTE_ERROR, other.state);
        assertEquals(86039, other.remoteCode);
        BilibiliAppLoginClient.PollResult success = BilibiliAppLoginClient.parsePollResponse(
                "{\"code\":0,\"data\":{\"code\":0,\"url\":\"" + BRIDGE + "\"}}");
        assertEquals(BilibiliAppLoginClient.PollState.SUCCESS, success.state);
        assertEquals(BRIDGE, success.completionUrl);
        // A data object without an inner code is reported as REMOTE_ERROR, not thrown.
        assertEquals(BilibiliAppLoginClient.PollState.REMOTE_ERROR,
                BilibiliAppLoginClient.parsePollResponse("{\"code\":0,\"data\":{}}").state);
        // A success code paired with a completion URL outside the allowed login hosts throws
        // instead of yielding SUCCESS.
        assertThrows(IOException.class, () -> BilibiliAppLoginClient.classifyPollStatus(0, "https://evil.example/"));
    }

    /**
     * Wraps one inner code in a successful outer envelope with an empty url, so only the inner
     * code varies between calls.
     */
    private static BilibiliAppLoginClient.PollResult poll(int code) throws IOException {
        return BilibiliAppLoginClient.parsePollResponse("{\"code\":0,\"data\":{\"code\":" + code + ",\"url\":\"\"}}");
    }

    @Test
    public void onlySessionCookiesForBilibiliAreKept() {
        // Only the first three inputs survive, in input order: known session names whose Domain,
        // if any, is the main bilibili domain with optional leading dot in any case. An unknown
        // name, a subdomain or foreign domain, an empty value or name, embedded CR/LF, null and
        // blank are all dropped.
        List<String> kept = BilibiliAppLoginClient.extractAllowedSessionCookieHeaders(Arrays.asList(
                "SESSDATA=s; Path=/; Domain=.bilibili.com", "DedeUserID=42", "bili_jct=j; domain=BILIBILI.com",
                "tracker=t; Domain=.bilibili.com", "SESSDATA=s; Domain=passport.bilibili.com",
                "SESSDATA=s; Domain=evil.example", "SESSDATA=", "=x", "SESSDATA=s\r\nX: y", null, " "));
        assertEquals(Arrays.asList("SESSDATA=s; Path=/; Domain=.bilibili.com", "DedeUserID=42",
                "bili_jct=j; domain=BILIBILI.com"), kept);
        // Twenty copies of an allowed cookie are capped at sixteen, so duplicates count toward the
        // limit.
        assertEquals(16, BilibiliAppLoginClient.extractAllowedSessionCookieHeaders(
                Collections.nCopies(20, "sid=1")).size());
    }
}
