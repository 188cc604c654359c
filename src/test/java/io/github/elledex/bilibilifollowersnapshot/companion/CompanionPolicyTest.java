/*
 * Tests CompanionPolicy's static rules, which bound what the in-app browser and the snapshot tool
 * may do. The rules cover which pages get the tool, which top-level navigations stay inside the
 * app, and which scan and completion URLs a login accepts. They also cover which file names count
 * as the tool's exports, how those names are cleaned, and how a stored save mode is normalized.
 * Every case feeds one string or number straight to one helper and checks the answer.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompanionPolicyTest {
    /**
     * Login bridge prefix; tests append a percent-encoded gourl and, in one case, a first_domain
     * parameter.
     */
    private static final String BRIDGE = "https://passport.biligame.com/x/passport-login/web/crossDomain?gourl=";

    @Test
    public void snapshotTargetsAreTheTwoFollowerPages() {
        // Only https with these exact paths matches; the host compares without case and a query
        // may follow, but a trailing slash or the follow path on the www host does not match.
        assertTrue(CompanionPolicy.isSnapshotTarget("https://space.bilibili.com/h5/follow"));
        assertTrue(CompanionPolicy.isSnapshotTarget("https://SPACE.bilibili.com/h5/follow?type=fans"));
        assertTrue(CompanionPolicy.isSnapshotTarget("https://www.bilibili.com/h5/follow/newFans"));
        assertFalse(CompanionPolicy.isSnapshotTarget("http://space.bilibili.com/h5/follow"));
        assertFalse(CompanionPolicy.isSnapshotTarget("https://space.bilibili.com/h5/follow/"));
        assertFalse(CompanionPolicy.isSnapshotTarget("https://www.bilibili.com/h5/follow"));
        assertFalse(CompanionPolicy.isSnapshotTarget(null));
    }

    @Test
    public void navigationStaysOnBilibiliHostsAndTheLoginBridge() {
        // Allowed are bilibili hosts and their subdomains, the bare short-link host, and the
        // bridge when its decoded gourl is https on a bilibili host and any first_domain names the
        // main bilibili domain in any case.
        for (String url : new String[] {"https://bilibili.com/", "https://m.bilibili.com/video",
                "https://www.bilibili.tv/", "https://b23.tv/abc",
                BRIDGE + "https%3A%2F%2Fwww.bilibili.com%2F&first_domain=.BILIBILI.com"}) {
            assertTrue(url, CompanionPolicy.isAllowedTopLevelNavigation(url));
        }
        // Refused: a host that only ends with the name, a short-link subdomain, plain http,
        // intent: and non-URL text, other bridge paths, a gourl off-site or on http, a foreign
        // first_domain, and a gourl whose percent-escape cannot be decoded.
        for (String url : new String[] {"https://xbilibili.com/",
                "https://a.b23.tv/", "http://www.bilibili.com/", "intent://x#Intent;end", "not a url",
                "https://passport.biligame.com/login",
                BRIDGE + "https%3A%2F%2Fevil.example%2F",
                BRIDGE + "http%3A%2F%2Fwww.bilibili.com%2F",
                BRIDGE + "https%3A%2F%2Fwww.bilibili.com%2F&first_domain=.evil.example",
                BRIDGE + "%zz"}) {
            assertFalse(url, CompanionPolicy.isAllowedTopLevelNavigation(url));
        }
    }

    @Test
    public void scanUrlMustCarryTheSessionKey() {
        // The scan page must be on the account host and carry exactly the session key; a callback
        // of close passes, while a callback holding a URL, a different key, a null key or another
        // host fails.
        String scan = "https://account.bilibili.com/h5/account-h5/auth/scan-web?navhide=1&qrcode_key=";
        assertTrue(CompanionPolicy.isSameDeviceScanUrl(scan + "key1&callback=close", "key1"));
        assertTrue(CompanionPolicy.isSameDeviceScanUrl(scan + "key1", "key1"));
        assertFalse(CompanionPolicy.isSameDeviceScanUrl(scan + "key1&callback=https://evil.example", "key1"));
        assertFalse(CompanionPolicy.isSameDeviceScanUrl(scan + "key2", "key1"));
        assertFalse(CompanionPolicy.isSameDeviceScanUrl(scan + "key1", null));
        assertFalse(CompanionPolicy.isSameDeviceScanUrl(
                "https://www.bilibili.com/h5/account-h5/auth/scan-web?qrcode_key=key1", "key1"));
    }

    @Test
    public void loginCompletionAndLanding() {
        // Completion may be the bridge with an on-site gourl or any path on the passport host, but
        // not other bridge paths or ordinary pages; after login, an ordinary page counts as the
        // landing and the login page does not.
        assertTrue(CompanionPolicy.isAllowedQrCompletionUrl(BRIDGE + "https%3A%2F%2Fwww.bilibili.com%2F"));
        assertTrue(CompanionPolicy.isAllowedQrCompletionUrl("https://passport.bilibili.com/any/path"));
        assertFalse(CompanionPolicy.isAllowedQrCompletionUrl("https://passport.biligame.com/other"));
        assertFalse(CompanionPolicy.isAllowedQrCompletionUrl("https://m.bilibili.com/"));
        assertTrue(CompanionPolicy.isPostLoginLanding("https://m.bilibili.com/"));
        assertFalse(CompanionPolicy.isPostLoginLanding("https://passport.bilibili.com/login"));
    }

    @Test
    public void toolFileNamesAndTheirSanitizing() {
        // A tool file name starts with the tool prefix, ends in .json or .csv in any case, and
        // holds no path separators, colons or control characters; 4+211+5 = 220 characters pass
        // while 221 fail.
        assertTrue(CompanionPolicy.isToolFileName("B站粉丝快照-42.json"));
        assertTrue(CompanionPolicy.isToolFileName("B站粉丝.CSV"));
        assertTrue(CompanionPolicy.isToolFileName("B站粉丝" + "x".repeat(211) + ".json"));
        for (String name : new String[] {null, "快照B站粉丝-42.json", "B站粉丝快照-42.txt",
                "B站粉丝快照/../42.json", "B站粉丝快照:42.json", "B站粉丝快照\t42.json",
                "B站粉丝" + "x".repeat(212) + ".json"}) {
            assertFalse(String.valueOf(name), CompanionPolicy.isToolFileName(name));
        }
        // Runs of spaces collapse to one space.
        assertEquals("B站粉丝 快照 42.json", CompanionPolicy.sanitizeFileName("B站粉丝  快照   42.json"));
        // 4+191+5 = 200 characters are shortened to 180 by trimming the stem, so the name keeps
        // its ending and the extension comes out lowercase.
        String longName = CompanionPolicy.sanitizeFileName("B站粉丝" + "x".repeat(191) + ".JSON");
        assertEquals(180, longName.length());
        assertTrue(longName.endsWith("x.json"));
        // A name without the tool prefix is rejected outright rather than cleaned.
        assertThrows(IllegalArgumentException.class, () -> CompanionPolicy.sanitizeFileName("a.json"));
        // The MIME type follows the extension regardless of case.
        assertEquals("text/csv", CompanionPolicy.mimeFor("B站粉丝快照.CSV"));
        assertEquals("application/json", CompanionPolicy.mimeFor("B站粉丝快照.json"));
    }

    @Test
    public void modesOutOfRangeFallBackToDownloads() {
        // Mode 2 is kept as the remembered-folder mode, while values outside the valid range, such
        // as 3 or -1, fall back to the Downloads mode.
        assertEquals(CompanionPolicy.MODE_REMEMBER_TREE, CompanionPolicy.normalizeMode(2));
        assertEquals(CompanionPolicy.MODE_DOWNLOADS, CompanionPolicy.normalizeMode(3));
        assertEquals(CompanionPolicy.MODE_DOWNLOADS, CompanionPolicy.normalizeMode(-1));
    }
}
