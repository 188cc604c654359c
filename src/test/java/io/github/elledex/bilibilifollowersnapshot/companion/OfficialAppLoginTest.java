package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import io.github.elledex.bilibilifollowersnapshot.companion.stubs.PassportStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Job 4 against stubs/PassportStandIn.java, which the JVM properties of the pom point at. */
@RunWith(RobolectricTestRunner.class)
public class OfficialAppLoginTest {
    private PassportStandIn standIn;
    private MainActivity activity;

    @Before
    public void startStandInAndApp() throws Exception {
        standIn = PassportStandIn.start("target/passport-standin.p12");
        ResolveInfo officialApp = new ResolveInfo();
        officialApp.activityInfo = new ActivityInfo();
        officialApp.activityInfo.packageName = "tv.danmaku.bili";
        officialApp.activityInfo.name = "tv.danmaku.bili.MainActivityV2";
        // Only an intent that matches this one resolves, so the app sees the official app as
        // installed only for this action, category, URI and package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://browser"))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage("tv.danmaku.bili"),
                officialApp);
        // commit() writes synchronously, so the flags are stored before launch() or storeKey reads
        // the same file.
        prefs().edit().putBoolean("privacy_accepted_v1", true).putBoolean("intro_shown", true).commit();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("bili_follower_companion", Context.MODE_PRIVATE);
    }

    private void launch() {
        // A Robolectric WebView loads nothing, so the page-load callbacks are fired by hand and
        // the main looper is idled to run what they post.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((WebView) activity.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.nativeStatus)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 600 × 25 ms = 15 s of real time and idles the main looper each round so
        // posted work runs; the final assert fails the test on timeout.
        for (int wait = 0; wait < 600 && !done.getAsBoolean(); wait++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String state) {
        return ShadowLog.getLogsForTag("BiliCompanionLogin").stream()
                .anyMatch(entry -> entry.msg.equals("state=" + state));
    }

    private void storeKey(String key, long startedAt) {
        // Plants a key and start time as though an earlier run had left a login session behind for
        // launch() to find.
        prefs().edit().putString("app_login_qrcode_key", key).putLong("app_login_started_at", startedAt).commit();
    }

    @Test
    public void confirmingInTheOfficialAppSignsTheCompanionIn() throws Exception {
        launch();
        assertTrue(activity.findViewById(R.id.officialAppLogin).isEnabled());
        activity.findViewById(R.id.officialAppLogin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent officialApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("tv.danmaku.bili", officialApp.getPackage());
        String scan = officialApp.getData().getQueryParameter("url");
        String key = prefs().getString("app_login_qrcode_key", "");
        assertTrue(key.matches("[A-Za-z0-9]{32}"));
        assertEquals("https://account.bilibili.com/h5/account-h5/auth/scan-web?navhide=1&callback=close&qrcode_key=" + key, scan);

        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
        await(() -> logged("APPLYING"));
        assertTrue(logged("WAITING_SCAN") && logged("WAITING_CONFIRM"));
        Uri completion = Uri.parse(page.getLastLoadedUrl());
        CookieManager cookies = CookieManager.getInstance();
        assertTrue(cookies.getCookie("https://passport.bilibili.com/").contains("SESSDATA=" + completion.getQueryParameter("SESSDATA")));
        assertFalse(prefs().contains("app_login_qrcode_key"));

        // The login bridge page stores the session for www.bilibili.com, then goes to its gourl.
        for (String name : new String[] {"SESSDATA", "DedeUserID"}) {
            cookies.setCookie("https://www.bilibili.com/", name + "=" + completion.getQueryParameter(name));
        }
        ((WebView) activity.findViewById(R.id.webView)).loadUrl(completion.getQueryParameter("gourl"));
        ShadowLooper.idleMainLooper();
        assertEquals("https://space.bilibili.com/h5/follow", page.getLastLoadedUrl());
        assertEquals("COMPLETE", prefs().getString("app_login_state", ""));
    }

    @Test
    public void resumedSessionsPollAgainOrEnd() throws Exception {
        storeKey("NeverMadeByTheStandIn0123456789a", System.currentTimeMillis());
        launch();
        await(() -> status().equals("官方 APP 登录会话已过期，请重新尝试。"));
        assertTrue(logged("RESUMING"));
        assertFalse(prefs().contains("app_login_qrcode_key"));

        ShadowLog.clear();
        // The start time is 1 ms past AppLoginSession.MAX_AGE_MS, so the session must expire
        // without RESUMING.
        storeKey("StoredLongAgo0123456789abcdefghi", System.currentTimeMillis() - AppLoginSession.MAX_AGE_MS - 1);
        activity.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("EXPIRED"));
        assertFalse(logged("RESUMING"));
    }

    @Test
    public void threeFailedPollsEndTheResumedSession() throws Exception {
        // With the server stopped, every poll of the resumed key fails to connect; the test
        // expects RETRYING, a failure status and the button enabled again.
        standIn.stop();
        storeKey("ResumedWhileServerIsDown0123456", System.currentTimeMillis());
        launch();
        await(() -> status().startsWith("官方 APP 登录状态读取失败："));
        assertTrue(logged("RETRYING"));
        assertTrue(activity.findViewById(R.id.officialAppLogin).isEnabled());
    }
}
