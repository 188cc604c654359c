package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FOLLOWER_PAGE = "https://space.bilibili.com/h5/follow";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("bili_follower_companion", Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> start(boolean consented) {
        if (consented) {
            prefs().edit().putBoolean("privacy_accepted_v1", true)
                    .putBoolean("intro_shown", true).commit();
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.nativeStatus)).getText().toString();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void privacyConsentGatesTheStart() {
        MainActivity exiting = start(false).get();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exiting.isFinishing());

        MainActivity activity = start(false).get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(null, shadowOf(web(activity)).getLastLoadedUrl());
        click(consent, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_policy_title),
                shadowOf(policy).getTitle().toString());
        assertTrue(consent.isShowing());
        click(consent, DialogInterface.BUTTON_POSITIVE);
        assertFalse(consent.isShowing());
        assertTrue(prefs().getBoolean("privacy_accepted_v1", false));
        assertEquals(FOLLOWER_PAGE, shadowOf(web(activity)).getLastLoadedUrl());

        prefs().edit().putString("app_login_state", "ERROR")
                .putString("app_login_message", "官方 APP 登录会话已过期，请重新尝试。").commit();
        MainActivity again = start(false).get();
        assertSame(policy, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(FOLLOWER_PAGE, shadowOf(web(again)).getLastLoadedUrl());
        assertEquals("官方 APP 登录会话已过期，请重新尝试。", status(again));
    }

    @Test
    public void guideTogglesAndSurvivesRecreation() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        TextView toggle = activity.findViewById(R.id.toggleGuide);
        assertEquals(View.GONE, activity.findViewById(R.id.guidePanel).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guidePanel).getVisibility());
        assertEquals(activity.getString(R.string.hide_guide), toggle.getText().toString());
        assertEquals(activity.getString(R.string.hide_guide), toggle.getContentDescription());

        MainActivity recreated = controller.recreate().get();
        assertNotSame(activity, recreated);
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.guidePanel).getVisibility());
        TextView label = recreated.findViewById(R.id.toggleGuide);
        assertEquals(activity.getString(R.string.hide_guide), label.getText().toString());
        label.performClick();
        assertEquals(View.GONE, recreated.findViewById(R.id.guidePanel).getVisibility());
        assertEquals(activity.getString(R.string.show_guide), label.getContentDescription());
    }
}
