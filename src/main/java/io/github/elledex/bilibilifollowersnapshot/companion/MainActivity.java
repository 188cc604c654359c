/*
 * Hosts a WebView that opens the follower page and injects a bundled download bridge and snapshot
 * userscript into it. Files the script exports come back through a nonce-checked JavaScript
 * interface and are written to the system Download collection, a document the user picks, or a
 * remembered document tree. A second flow signs the WebView in through the official app: a login
 * key is generated and stored, the app is opened, a background thread polls the key, and the
 * returned cookies and completion URL are applied and checked before the follower page loads.
 * Login progress is mirrored into SharedPreferences so onResume and later launches can resume or
 * report it. At most one export is in flight at a time.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Preferences file holding the remembered tree URI, the export mode, the consent and intro
     * flags, and the official-app login recovery record.
     */
    private static final String PREFS = "bili_follower_companion";
    private static final String PREF_TREE_URI = "tree_uri";
    private static final String PREF_EXPORT_MODE = "export_mode";
    private static final String PREF_INTRO_SHOWN = "intro_shown";
    private static final String PREF_PRIVACY_ACCEPTED = "privacy_accepted_v1";
    /**
     * The QR-code key and its start time form the recovery record that resumePendingAppLogin reads
     * back. The state, message and update time hold the last login status, which
     * restoreLastAppLoginStatus shows again on the next launch.
     */
    private static final String PREF_APP_LOGIN_QRCODE_KEY = "app_login_qrcode_key";
    private static final String PREF_APP_LOGIN_STARTED_AT = "app_login_started_at";
    private static final String PREF_APP_LOGIN_STATE = "app_login_state";
    private static final String PREF_APP_LOGIN_MESSAGE = "app_login_message";
    private static final String PREF_APP_LOGIN_UPDATED_AT = "app_login_updated_at";
    private static final String FOLLOWER_PAGE = "https://space.bilibili.com/h5/follow";
    private static final String WEB_LOGIN_PAGE = "https://passport.bilibili.com/login";
    static final String AUTHOR_UID = "123456";
    static final String AUTHOR_NAME = "ExampleAuthor";
    static final String AUTHOR_PROFILE_URL =
            "https://space.bilibili.com/" + AUTHOR_UID;
    private static final String BILIBILI_APP_PACKAGE = "tv.danmaku.bili";
    private static final String JS_INTERFACE = "CompanionExport";
    private static final String STATE_GUIDE_VISIBLE = "guide_visible";
    private static final String APP_LOGIN_LOG_TAG = "BiliCompanionLogin";
    /**
     * With a 750 ms delay and 8 checks per load, one completion-URL load is checked for about 6
     * seconds. Up to 3 loads are allowed, so about 24 checks (roughly 18 seconds, not counting
     * page load time) run before the flow gives up.
     */
    private static final long APP_LOGIN_COMPLETION_CHECK_DELAY_MS = 750L;
    private static final int APP_LOGIN_COMPLETION_MAX_CHECKS = 8;
    private static final int APP_LOGIN_COMPLETION_MAX_LOADS = 3;
    /**
     * Number of removeAllCookies passes performLogout makes before it reports that the session is
     * still present.
     */
    private static final int LOGOUT_COOKIE_CLEAR_ATTEMPTS = 2;

    /**
     * Request codes that onActivityResult uses to route file-chooser, create-document, export-tree
     * and settings-tree results.
     */
    private static final int REQUEST_IMPORT_FILE = 4101;
    private static final int REQUEST_CREATE_DOCUMENT = 4102;
    private static final int REQUEST_OPEN_TREE = 4103;
    private static final int REQUEST_SELECT_TREE = 4104;

    /**
     * Each executor has one thread, so file writes run one at a time, and login generation and
     * polling run one at a time, in submission order.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService appLoginExecutor = Executors.newSingleThreadExecutor();
    /**
     * Attempt counter. Starting, cancelling, resuming and destroying all increment it, and every
     * background callback compares the value it captured, so results from a superseded attempt are
     * dropped.
     */
    private final AtomicInteger appLoginAttempt = new AtomicInteger();
    private SharedPreferences preferences;
    private WebView webView;
    private Spinner exportMode;
    private TextView nativeStatus;
    private TextView savedFolderStatus;
    private ProgressBar pageProgress;
    private Button clearSavedFolder;
    private Button officialAppLogin;
    private Button toggleGuide;
    private View guidePanel;
    /**
     * Held as Object and cast back to OnBackInvokedCallback only after the API 33 check in
     * onDestroy.
     */
    private Object backInvokedCallback;

    /**
     * Random hex value for this instance, substituted into the bridge script. captureDownload
     * ignores any call that does not carry it.
     */
    private final String bridgeNonce = createNonce();
    /**
     * WebView file-chooser callback waiting for a result. It is answered once: with the parsed
     * result, or with null when it is replaced or the activity is destroyed.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The single export in flight. beginExport sets it; a cancelled picker, a failed launch, or
     * finishExport with a matching id clears it.
     */
    private PendingExport pendingExport;
    /**
     * Volatile because captureDownload reads it on the JavaScript bridge thread. It is true only
     * between a finished snapshot-target page load and the next page start.
     */
    private volatile boolean snapshotPageActive;
    /**
     * Set just before the post-logout login page loads, so onPageFinished clears the back history
     * once.
     */
    private boolean logoutNavigationPending;
    /**
     * These flags are written on the UI thread and read from executor and bridge threads, hence
     * volatile.
     */
    private volatile boolean appLoginRunning;
    private volatile boolean appLoginCompletionPending;
    private volatile boolean appLoginCompletionCheckScheduled;
    /**
     * Completion counters and URL are only touched on the UI thread: in completeOfficialAppLogin
     * and in runnables posted to the WebView.
     */
    private int appLoginCompletionChecks;
    private int appLoginCompletionLoads;
    private String appLoginCompletionUrl = "";
    /**
     * While true, page-load status messages do not overwrite the login status. recordAppLoginState
     * sets it; the page buttons and completeAppLoginSessionState clear it.
     */
    private volatile boolean appLoginStatusSticky;
    /**
     * Asset script text, read lazily on first injection and cached for later page loads.
     */
    private String snapshotSource;
    private String exportBridgeSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        webView = findViewById(R.id.webView);
        exportMode = findViewById(R.id.exportMode);
        nativeStatus = findViewById(R.id.nativeStatus);
        savedFolderStatus = findViewById(R.id.savedFolderStatus);
        pageProgress = findViewById(R.id.pageProgress);
        Button openFollower = findViewById(R.id.openFollowerPage);
        Button reload = findViewById(R.id.reloadPage);
        Button webLogin = findViewById(R.id.webLogin);
        Button webLogout = findViewById(R.id.logoutSession);
        Button authorProfile = findViewById(R.id.authorProfile);
        Button supportAuthor = findViewById(R.id.supportAuthor);
        Button privacyPolicy = findViewById(R.id.privacyPolicy);
        Button selectFolder = findViewById(R.id.chooseSavedFolder);
        clearSavedFolder = findViewById(R.id.clearSavedFolder);
        toggleGuide = findViewById(R.id.toggleGuide);
        guidePanel = findViewById(R.id.guidePanel);
        officialAppLogin = findViewById(R.id.officialAppLogin);
        // Must run after preferences is assigned, because it reads the saved mode and the
        // remembered tree.
        configureExportControls(selectFolder);
        configureGuide(savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_GUIDE_VISIBLE, false));

        configureWebView();
        configureBackNavigation();

        // Clearing the sticky flag lets ordinary page-load status replace any leftover login
        // message.
        openFollower.setOnClickListener(v -> {
            appLoginStatusSticky = false;
            loadFollowerPage();
        });
        reload.setOnClickListener(v -> {
            appLoginStatusSticky = false;
            webView.reload();
        });
        officialAppLogin.setOnClickListener(v -> showOfficialAppLoginDialog());
        webLogin.setOnClickListener(v -> loadWebLoginPage());
        webLogout.setOnClickListener(v -> showLogoutDialog());
        authorProfile.setOnClickListener(v -> openAuthorProfile());
        supportAuthor.setOnClickListener(v -> showSupportDialog());
        privacyPolicy.setOnClickListener(v -> showPrivacyPolicyDialog());

        // Nothing is loaded into the WebView until consent is stored; without it, only the consent
        // dialog runs.
        if (preferences.getBoolean(PREF_PRIVACY_ACCEPTED, false)) {
            startAfterPrivacyConsent(savedInstanceState);
        } else {
            showPrivacyConsentDialog(savedInstanceState);
        }
    }

    private void configureExportControls(Button selectFolder) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.export_mode_labels,
                R.layout.spinner_item
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        exportMode.setAdapter(adapter);
        // The stored mode goes through CompanionPolicy.normalizeMode before it selects a spinner
        // position. Downloads mode is the default when nothing has been stored.
        int saved = CompanionPolicy.normalizeMode(
                preferences.getInt(PREF_EXPORT_MODE, CompanionPolicy.MODE_DOWNLOADS));
        exportMode.setSelection(saved, false);
        exportMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is normalized and stored as the mode. The status text then
                // depends on whether a usable tree grant exists.
                int mode = CompanionPolicy.normalizeMode(position);
                preferences.edit().putInt(PREF_EXPORT_MODE, mode).apply();
                updateSavedFolderStatus();
                if (mode == CompanionPolicy.MODE_DOWNLOADS) {
                    setNativeStatus("保存模式：直接写入系统 Download。", false);
                } else if (mode == CompanionPolicy.MODE_CHOOSE_FILE) {
                    setNativeStatus("保存模式：每次打开系统文件选择器。", false);
                } else if (rememberedTreeUri() == null) {
                    setNativeStatus("固定目录尚未选择；可立即点击“选择目录”。", false);
                } else {
                    setNativeStatus("保存模式：沿用已记住目录。", false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // The saved mode remains unchanged.
            }
        });
        selectFolder.setOnClickListener(v -> openTreePickerForSettings());
        clearSavedFolder.setOnClickListener(v -> clearRememberedTree(true));
        updateSavedFolderStatus();
    }

    private void configureGuide(boolean visible) {
        setGuideVisible(visible);
        // The toggle reads the panel's current visibility instead of keeping a separate flag.
        toggleGuide.setOnClickListener(v -> setGuideVisible(guidePanel.getVisibility() != View.VISIBLE));
    }

    private void setGuideVisible(boolean visible) {
        guidePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleGuide.setText(visible ? R.string.hide_guide : R.string.show_guide);
        toggleGuide.setContentDescription(getString(visible
                ? R.string.hide_guide : R.string.show_guide));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        // Remote debugging of page contents is switched off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSaveFormData(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies, including third-party ones, are accepted for this WebView. The login checks
        // read them back through CookieManager.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Registered before any page loads. The name must match what the bridge asset calls, and
        // onDestroy removes it.
        webView.addJavascriptInterface(new ExportInterface(), JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations load normally. Only main-frame URLs are checked against the
                // navigation policy.
                if (!request.isForMainFrame()) return false;
                return handleTopLevelNavigation(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleTopLevelNavigation(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared at the start of every load, so a bridge call that arrives mid-navigation
                // is refused by captureDownload.
                snapshotPageActive = false;
                if (!appLoginStatusSticky) {
                    setNativeStatus("正在加载页面…", false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After logout, history is cleared once the login page finishes, so Back cannot
                // return to pages loaded before logout.
                if (logoutNavigationPending) {
                    view.clearHistory();
                    logoutNavigationPending = false;
                }
                snapshotPageActive = CompanionPolicy.isSnapshotTarget(url);
                if (snapshotPageActive) {
                    // During an official-app completion, the snapshot page counts only when
                    // session cookies exist. Otherwise the page stays inactive, nothing is
                    // injected, and a delayed check is queued.
                    if (appLoginCompletionPending) {
                        if (hasAuthenticatedWebSession()) {
                            completeAppLoginSessionState();
                        } else {
                            snapshotPageActive = false;
                            scheduleAppLoginCompletionCheck();
                            return;
                        }
                    }
                    appLoginCompletionPending = false;
                    setNativeStatus("粉丝页已就绪，正在挂载快照工具…", false);
                    injectSnapshotTool();
                } else if (appLoginCompletionPending && CompanionPolicy.isPostLoginLanding(url)) {
                    CookieManager.getInstance().flush();
                    if (hasAuthenticatedWebSession()) {
                        appLoginCompletionPending = false;
                        completeAppLoginSessionState();
                        setNativeStatus("官方 APP 确认已完成，正在打开粉丝页…", false);
                        loadFollowerPage();
                    } else {
                        scheduleAppLoginCompletionCheck();
                    }
                } else if (appLoginCompletionPending) {
                    recordAppLoginState("APPLYING", "官方 APP 已确认，正在同步伴侣网页登录会话…",
                            false);
                } else if (CompanionPolicy.isAllowedTopLevelNavigation(url)
                        && !appLoginStatusSticky) {
                    setNativeStatus("请完成网页登录；完成后点击上方“粉丝页”。", false);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Errors in subresources and subframes are ignored; only a failed main-frame load
                // is reported.
                if (!request.isForMainFrame()) {
                    return;
                }
                // A failed completion-page load does not end the flow. The cookie check runs
                // anyway, since the session may already be set.
                if (appLoginCompletionPending) {
                    recordAppLoginState("VERIFYING", "登录桥页面加载暂未完成，正在继续核验 Cookie…",
                            false);
                    scheduleAppLoginCompletionCheck();
                    return;
                }
                setNativeStatus("页面加载失败：" + error.getDescription(), true);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pageProgress.setProgress(newProgress);
                // The bar hides once progress reaches 100 and shows again for any lower value.
                pageProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A previous request is answered with null first, so no WebView callback is left
                // without a value.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = filePathCallback;
                Intent chooserIntent;
                try {
                    // createIntent can throw for some accept types. The fallback opens any
                    // openable document of any type.
                    chooserIntent = fileChooserParams.createIntent();
                } catch (RuntimeException exception) {
                    chooserIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    chooserIntent.setType("*/*");
                }
                try {
                    startActivityForResult(chooserIntent, REQUEST_IMPORT_FILE);
                    return true;
                } catch (RuntimeException exception) {
                    // Returning false after clearing the field tells the WebView no chooser was
                    // shown.
                    fileChooserCallback = null;
                    setNativeStatus("系统文件选择器启动失败。", true);
                    return false;
                }
            }
        });
    }

    /**
     * Allowed URLs return false, so the WebView loads them. Every other URL returns true and is
     * either handed to an external app or blocked. For example, an intent: URL is parsed with
     * URI_INTENT_SCHEME, while a plain link to another host becomes an ACTION_VIEW intent.
     */
    private boolean handleTopLevelNavigation(Uri uri) {
        String url = uri == null ? "" : uri.toString();
        if (CompanionPolicy.isAllowedTopLevelNavigation(url)) return false;

        try {
            Intent external;
            if (url.startsWith("intent:")) {
                external = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                external = new Intent(Intent.ACTION_VIEW, uri);
            }
            external.addCategory(Intent.CATEGORY_BROWSABLE);
            // BROWSABLE plus a null component and selector means an intent: URI cannot address a
            // specific component directly. Resolution goes through browsable activities only.
            external.setComponent(null);
            external.setSelector(null);
            startActivity(external);
            setNativeStatus("已交给系统处理外部链接。", false);
        } catch (Exception exception) {
            setNativeStatus("已阻止非 B站页面在伴侣内打开。", true);
        }
        return true;
    }

    private void openAuthorProfile() {
        Intent profile = new Intent(Intent.ACTION_VIEW, Uri.parse(AUTHOR_PROFILE_URL));
        profile.addCategory(Intent.CATEGORY_BROWSABLE);
        // Cleared component with the BROWSABLE category lets the system choose a browser or the
        // app to open the profile.
        profile.setComponent(null);
        try {
            startActivity(profile);
            setNativeStatus("已打开作者 B站主页。", false);
        } catch (RuntimeException exception) {
            setNativeStatus("未找到可打开作者主页的应用。", true);
        }
    }

    private void showSupportDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.support_dialog_title)
                .setMessage(R.string.support_dialog_message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.open_author_profile,
                        (dialog, which) -> openAuthorProfile())
                .show();
    }

    private void showPrivacyPolicyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_full)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.open_author_profile,
                        (dialog, which) -> openAuthorProfile())
                .show();
    }

    private void showPrivacyConsentDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_consent_title)
                .setMessage(R.string.privacy_consent_message)
                .setNegativeButton(R.string.exit_app,
                        (dialogInterface, which) -> finish())
                .setNeutralButton(R.string.view_full_privacy, null)
                .setPositiveButton(R.string.agree_and_start, null)
                .setCancelable(false)
                .create();
        // The buttons are rewired after showing so that tapping them does not dismiss the dialog
        // automatically. The neutral button opens the full policy over the consent dialog, which
        // stays open.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                    view -> showPrivacyPolicyDialog());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // commit is synchronous, so startup proceeds only once consent is on disk. The
                // intro flag is set too, so showIntroductionOnce does not open a second dialog. If
                // the write fails, the dialog stays open.
                boolean saved = preferences.edit()
                        .putBoolean(PREF_PRIVACY_ACCEPTED, true)
                        .putBoolean(PREF_INTRO_SHOWN, true)
                        .commit();
                if (!saved) {
                    setNativeStatus("隐私选择尚未保存，请重试。", true);
                    return;
                }
                dialog.dismiss();
                startAfterPrivacyConsent(savedInstanceState);
            });
        });
        dialog.show();
    }

    private void startAfterPrivacyConsent(Bundle savedInstanceState) {
        // restoreState returns null when the bundle holds no WebView state; in that case, and on a
        // first launch, the follower page loads fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadFollowerPage();
        }
        showIntroductionOnce();
        // Runs after the page load has started, so a restored login status takes the place of the
        // page-load status.
        restoreLastAppLoginStatus();
    }

    private void loadFollowerPage() {
        webView.loadUrl(FOLLOWER_PAGE);
    }

    private void loadWebLoginPage() {
        // Any official-app attempt is cancelled first, so a late poll result cannot overwrite this
        // web login.
        cancelPendingOfficialAppLogin();
        snapshotPageActive = false;
        appLoginStatusSticky = true;
        setNativeStatus("请在伴侣网页中完成登录；完成后点击“粉丝页”。", false);
        webView.loadUrl(WEB_LOGIN_PAGE);
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出伴侣会话并换号")
                .setMessage("这会清除伴侣 WebView 中全部 B站登录 Cookie，然后打开网页登录。官方 B站 APP 和其他浏览器不会退出；快照观察账本、待处理变化与已保存文件都会保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出并重新登录",
                        (dialog, which) -> performLogout())
                .show();
    }

    private void performLogout() {
        cancelPendingOfficialAppLogin();
        snapshotPageActive = false;
        appLoginStatusSticky = true;
        setNativeStatus("正在退出伴侣网页登录会话…", false);
        // Session storage of the current page is cleared, and the result ignored, before the
        // cookies are removed.
        webView.evaluateJavascript(
                "(function(){try{sessionStorage.clear();}catch(e){}return true;})()",
                null);
        clearCompanionCookiesForLogout(LOGOUT_COOKIE_CLEAR_ATTEMPTS);
    }

    /**
     * removeAllCookies completes asynchronously; its callback moves to the UI thread. With 2
     * attempts: if cookies still authenticate after the first pass, a second pass runs; if they
     * still authenticate after that, an error is shown and the page stays put.
     */
    private void clearCompanionCookiesForLogout(int attemptsLeft) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(ignored -> runOnUiThread(() -> {
            cookieManager.flush();
            if (hasAuthenticatedWebSession() && attemptsLeft > 1) {
                clearCompanionCookiesForLogout(attemptsLeft - 1);
                return;
            }
            if (hasAuthenticatedWebSession()) {
                setNativeStatus("退出校验尚未通过；请再次点击“退出 / 换号”。", true);
                return;
            }
            // The SIGNED_OUT state is written only after the session check has passed.
            preferences.edit()
                    .putString(PREF_APP_LOGIN_STATE, "SIGNED_OUT")
                    .putString(PREF_APP_LOGIN_MESSAGE, "已退出伴侣网页登录会话。")
                    .putLong(PREF_APP_LOGIN_UPDATED_AT, System.currentTimeMillis())
                    .apply();
            // With false, only the in-memory cache is cleared; disk cache files stay.
            webView.clearCache(false);
            // Set before loading, so onPageFinished for the login page clears the back history.
            logoutNavigationPending = true;
            setNativeStatus("已退出伴侣会话，可以登录其他账号。", false);
            webView.loadUrl(WEB_LOGIN_PAGE);
        }));
    }

    private void cancelPendingOfficialAppLogin() {
        // Incrementing the counter makes any running poll stop at its next loop check and makes
        // its posted results no-ops. The recovery record and the stored status are removed.
        appLoginAttempt.incrementAndGet();
        appLoginRunning = false;
        resetAppLoginCompletion();
        clearPendingAppLogin();
        preferences.edit()
                .remove(PREF_APP_LOGIN_STATE)
                .remove(PREF_APP_LOGIN_MESSAGE)
                .remove(PREF_APP_LOGIN_UPDATED_AT)
                .apply();
        officialAppLogin.setEnabled(true);
    }

    private void showOfficialAppLoginDialog() {
        // Only one official-app attempt may run; a second tap only repeats the waiting message.
        if (appLoginRunning) {
            setNativeStatus("官方 APP 登录正在等待确认。", false);
            return;
        }
        if (!isOfficialBilibiliAppAvailable()) {
            setNativeStatus("设备上未找到可处理登录确认的官方 B站 APP。", true);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("使用官方 B站 APP 登录")
                .setMessage("伴侣会创建一次官方网页二维码会话并打开 B站 APP 的确认页。确认后，登录桥只为伴侣自己的 WebView 建立会话；不会读取官方 APP 的私有 Cookie、数据库或密码。")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开官方 APP",
                        (dialog, which) -> startOfficialAppLogin())
                .show();
    }

    private void startOfficialAppLogin() {
        // The new attempt number is captured by every closure below so that stale results can be
        // recognized.
        int attempt = appLoginAttempt.incrementAndGet();
        appLoginRunning = true;
        resetAppLoginCompletion();
        // The button stays disabled until the attempt finishes, fails or is cancelled.
        officialAppLogin.setEnabled(false);
        recordAppLoginState("GENERATING", "正在创建官方 APP 登录确认会话…", false);
        appLoginExecutor.execute(() -> {
            try {
                // Generation runs on appLoginExecutor. The key is stored before the app opens, so
                // polling can resume after the process restarts. A failed store throws IOException
                // and ends the attempt with an error.
                BilibiliAppLoginClient.GeneratedLogin login = BilibiliAppLoginClient.generate();
                persistPendingAppLogin(login.key);
                runOnUiThread(() -> launchOfficialAppLogin(attempt, login));
            } catch (Exception exception) {
                finishOfficialAppLogin(attempt,
                        "官方 APP 登录会话创建失败：" + concise(exception),
                        true);
            }
        });
    }

    private void launchOfficialAppLogin(int attempt,
                                        BilibiliAppLoginClient.GeneratedLogin login) {
        // A launch that arrives after a cancel or a newer attempt is dropped.
        if (attempt != appLoginAttempt.get()) return;

        Uri browserUri = new Uri.Builder()
                .scheme("bilibili")
                .authority("browser")
                .appendQueryParameter("url", login.scanUrl)
                .build();
        Intent appIntent = new Intent(Intent.ACTION_VIEW, browserUri);
        appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Restricted to the official app package, so no other app can receive the scan URL.
        appIntent.setPackage(BILIBILI_APP_PACKAGE);

        try {
            startActivity(appIntent);
            recordAppLoginState("OPENED", "请在官方 B站 APP 中点击确认；确认后伴侣会自动接续。", false);
            // Polling is queued on the same single-thread executor, after the finished generation
            // task.
            appLoginExecutor.execute(() -> pollOfficialAppLogin(attempt, login.key));
        } catch (ActivityNotFoundException exception) {
            finishOfficialAppLogin(attempt, "官方 B站 APP 登录入口未找到。", true);
        }
    }

    private void pollOfficialAppLogin(int attempt, String key) {
        BilibiliAppLoginClient.PollState lastState = null;
        int pollFailures = 0;
        // Up to 90 polls about 2 seconds apart, roughly 3 minutes, stopping early once the attempt
        // number changes.
        for (int poll = 0; poll < 90 && attempt == appLoginAttempt.get(); poll++) {
            try {
                BilibiliAppLoginClient.PollResult result = BilibiliAppLoginClient.poll(key);
                // Counts consecutive failures only: a success resets it, so fail, fail, success,
                // fail leaves it at 1. Three in a row end the attempt.
                pollFailures = 0;
                // Status is recorded only when the state changes, not on every poll.
                if (result.state != lastState) {
                    lastState = result.state;
                    if (result.state == BilibiliAppLoginClient.PollState.WAITING_SCAN) {
                        recordAppLoginState("WAITING_SCAN",
                                "官方 APP 已打开，等待确认页识别登录会话…", false);
                    } else if (result.state == BilibiliAppLoginClient.PollState.WAITING_CONFIRM) {
                        recordAppLoginState("WAITING_CONFIRM",
                                "登录会话已识别，请在官方 APP 中点击确认。", false);
                    }
                }
                if (result.state == BilibiliAppLoginClient.PollState.SUCCESS) {
                    completeOfficialAppLogin(attempt, result);
                    return;
                }
                if (result.state == BilibiliAppLoginClient.PollState.EXPIRED) {
                    finishOfficialAppLogin(attempt, "官方 APP 登录会话已过期，请重新尝试。",
                            true);
                    return;
                }
                if (result.state == BilibiliAppLoginClient.PollState.REMOTE_ERROR) {
                    finishOfficialAppLogin(attempt,
                            "官方 APP 登录返回状态 " + result.remoteCode + "。",
                            true);
                    return;
                }
            } catch (Exception exception) {
                pollFailures++;
                if (pollFailures >= 3) {
                    finishOfficialAppLogin(attempt,
                            "官方 APP 登录状态读取失败：" + concise(exception),
                            true);
                    return;
                }
                recordAppLoginState("RETRYING",
                        "登录状态暂时未取得，正在重试…", false);
            }
            // shutdownNow in onDestroy interrupts this sleep. The loop then restores the interrupt
            // flag and exits without reporting.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // The timeout is reported only if no newer attempt or cancel happened during the last
        // poll.
        if (attempt == appLoginAttempt.get()) {
            finishOfficialAppLogin(attempt, "等待官方 APP 确认超时，请重新尝试。", true);
        }
    }

    private void completeOfficialAppLogin(int attempt,
                                          BilibiliAppLoginClient.PollResult result) {
        // Cookie, WebView and button work must run on the UI thread, so the result is posted there
        // and checked against the current attempt.
        runOnUiThread(() -> {
            if (attempt != appLoginAttempt.get()) return;
            clearPendingAppLogin();
            appLoginRunning = false;
            officialAppLogin.setEnabled(isOfficialBilibiliAppAvailable());
            // Completion state is set before the load, so onPageFinished and onReceivedError take
            // the completion branches. loads starts at 1 because this load counts.
            appLoginCompletionPending = true;
            appLoginCompletionUrl = result.completionUrl;
            appLoginCompletionLoads = 1;
            appLoginCompletionChecks = 0;
            // Cookies from the poll response are applied before the completion URL loads. Only the
            // count of accepted headers is logged.
            int acceptedCookies = applyOfficialSessionCookies(result.sessionCookieHeaders);
            Log.i(APP_LOGIN_LOG_TAG, "response_cookie_headers=" + acceptedCookies);
            recordAppLoginState("APPLYING", "官方 APP 已确认，正在为伴侣建立独立网页登录会话…", false);
            bringCompanionToFront();
            webView.loadUrl(result.completionUrl);
        });
    }

    /**
     * Each header is set against the passport origin. A header that setCookie rejects with an
     * exception is logged and skipped. The return value counts the headers set without error, and
     * flush writes them to storage.
     */
    private int applyOfficialSessionCookies(Iterable<String> cookieHeaders) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        int accepted = 0;
        for (String cookieHeader : cookieHeaders) {
            try {
                cookieManager.setCookie("https://passport.bilibili.com/", cookieHeader);
                accepted++;
            } catch (RuntimeException exception) {
                Log.w(APP_LOGIN_LOG_TAG, "response_cookie_rejected", exception);
            }
        }
        cookieManager.flush();
        return accepted;
    }

    /**
     * Ends the attempt on the UI thread if it is still current. The error flag chooses between the
     * ERROR and STOPPED states.
     */
    private void finishOfficialAppLogin(int attempt, String message, boolean error) {
        runOnUiThread(() -> {
            if (attempt != appLoginAttempt.get()) return;
            appLoginRunning = false;
            officialAppLogin.setEnabled(isOfficialBilibiliAppAvailable());
            clearPendingAppLogin();
            recordAppLoginState(error ? "ERROR" : "STOPPED", message, error);
        });
    }

    /**
     * commit is used so that a failed write becomes an IOException before the official app is
     * opened without a recovery record.
     */
    private void persistPendingAppLogin(String key) throws IOException {
        boolean saved = preferences.edit()
                .putString(PREF_APP_LOGIN_QRCODE_KEY, key)
                .putLong(PREF_APP_LOGIN_STARTED_AT, System.currentTimeMillis())
                .commit();
        if (!saved) {
            throw new IOException("登录会话未能写入本机恢复记录");
        }
    }

    /**
     * Called from onResume. It does nothing while an attempt or a completion is active, so
     * returning from the official app does not start a second poll.
     */
    private void resumePendingAppLogin() {
        if (appLoginRunning || appLoginCompletionPending) return;
        String key = preferences.getString(PREF_APP_LOGIN_QRCODE_KEY, "");
        long startedAt = preferences.getLong(PREF_APP_LOGIN_STARTED_AT, 0L);
        // AppLoginSession.isResumable decides. A non-blank key that is not resumable is cleared
        // and reported as expired; a blank key returns without any status change.
        if (!AppLoginSession.isResumable(key, startedAt, System.currentTimeMillis())) {
            if (key != null && !key.isBlank()) {
                clearPendingAppLogin();
                recordAppLoginState("EXPIRED", "上次官方 APP 登录会话已过期，请重新尝试。",
                        true);
            }
            return;
        }
        // If cookies are already present, for example because the bridge finished while the
        // activity was paused, the login is finished without polling.
        if (hasAuthenticatedWebSession()) {
            completeAppLoginSessionState();
            loadFollowerPage();
            return;
        }
        // A fresh attempt number restarts polling with the stored key.
        int attempt = appLoginAttempt.incrementAndGet();
        appLoginRunning = true;
        officialAppLogin.setEnabled(false);
        recordAppLoginState("RESUMING", "已恢复上次官方 APP 登录会话，正在继续检查确认结果…", false);
        appLoginExecutor.execute(() -> pollOfficialAppLogin(attempt, key));
    }

    /**
     * At most one delayed check is queued at a time. It is posted on the WebView, so it runs on
     * the UI thread.
     */
    private void scheduleAppLoginCompletionCheck() {
        if (!appLoginCompletionPending || appLoginCompletionCheckScheduled) return;
        appLoginCompletionCheckScheduled = true;
        webView.postDelayed(() -> {
            // The flag is cleared first, so the reschedule calls below are not blocked by the
            // guard.
            appLoginCompletionCheckScheduled = false;
            if (!appLoginCompletionPending) return;

            // Cookies are flushed before reading, so values the page just set are included in the
            // check.
            CookieManager.getInstance().flush();
            if (hasAuthenticatedWebSession()) {
                appLoginCompletionPending = false;
                completeAppLoginSessionState();
                setNativeStatus("官方 APP 确认已完成，正在打开粉丝页…", false);
                loadFollowerPage();
                return;
            }

            // After 8 unsuccessful checks, the completion URL is loaded again if fewer than 3
            // loads have run and the URL is known. Starting from 1 load, that gives two reloads
            // before the final error.
            appLoginCompletionChecks++;
            if (appLoginCompletionChecks < APP_LOGIN_COMPLETION_MAX_CHECKS) {
                recordAppLoginState("VERIFYING",
                        "登录确认已收到，正在等待伴侣 Cookie 同步…", false);
                scheduleAppLoginCompletionCheck();
                return;
            }

            if (appLoginCompletionLoads < APP_LOGIN_COMPLETION_MAX_LOADS
                    && !appLoginCompletionUrl.isBlank()) {
                appLoginCompletionLoads++;
                appLoginCompletionChecks = 0;
                recordAppLoginState("APPLYING",
                        "登录确认已收到，正在重新加载伴侣登录桥…", false);
                webView.loadUrl(appLoginCompletionUrl);
                scheduleAppLoginCompletionCheck();
                return;
            }

            // Reached when checks and reloads are all used up, or when there is no completion URL
            // to reload, as after a restart.
            finishAppLoginCompletion("官方 APP 已确认，但伴侣 Cookie 同步未完成；请重新尝试。", true);
        }, APP_LOGIN_COMPLETION_CHECK_DELAY_MS);
    }

    private void finishAppLoginCompletion(String message, boolean error) {
        appLoginCompletionPending = false;
        resetAppLoginCompletion();
        officialAppLogin.setEnabled(isOfficialBilibiliAppAvailable());
        recordAppLoginState(error ? "ERROR" : "STOPPED", message, error);
    }

    /**
     * A queued check that runs after this reset sees pending as false and returns without action.
     */
    private void resetAppLoginCompletion() {
        appLoginCompletionPending = false;
        appLoginCompletionCheckScheduled = false;
        appLoginCompletionChecks = 0;
        appLoginCompletionLoads = 0;
        appLoginCompletionUrl = "";
    }

    /**
     * Reads the cookies sent to the main site and leaves the decision to
     * AppLoginSession.hasAuthenticatedCookies.
     */
    private boolean hasAuthenticatedWebSession() {
        String cookies = CookieManager.getInstance().getCookie("https://www.bilibili.com/");
        return AppLoginSession.hasAuthenticatedCookies(cookies);
    }

    /**
     * Clears the recovery record and counters and records COMPLETE. It loads no page itself; each
     * caller loads the follower page or continues injection.
     */
    private void completeAppLoginSessionState() {
        CookieManager.getInstance().flush();
        clearPendingAppLogin();
        resetAppLoginCompletion();
        preferences.edit()
                .putString(PREF_APP_LOGIN_STATE, "COMPLETE")
                .putString(PREF_APP_LOGIN_MESSAGE,
                        "官方 APP 登录确认已完成。")
                .putLong(PREF_APP_LOGIN_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(APP_LOGIN_LOG_TAG, "state=COMPLETE");
        appLoginStatusSticky = false;
    }

    /**
     * commit is used so the removal is on disk before the attempt ends; a failure is only logged.
     */
    private void clearPendingAppLogin() {
        boolean cleared = preferences.edit()
                .remove(PREF_APP_LOGIN_QRCODE_KEY)
                .remove(PREF_APP_LOGIN_STARTED_AT)
                .commit();
        if (!cleared) {
            Log.w(APP_LOGIN_LOG_TAG, "pending_session_clear_failed");
        }
    }

    /**
     * Can be called from the poll thread, because apply and setNativeStatus do not need the UI
     * thread. It always makes the message sticky.
     */
    private void recordAppLoginState(String state, String message, boolean error) {
        preferences.edit()
                .putString(PREF_APP_LOGIN_STATE, state)
                .putString(PREF_APP_LOGIN_MESSAGE, message)
                .putLong(PREF_APP_LOGIN_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(APP_LOGIN_LOG_TAG, "state=" + state);
        appLoginStatusSticky = true;
        setNativeStatus(message, error);
    }

    /**
     * An APPLYING or VERIFYING state with no stored key means the app stopped after cookies were
     * applied but before verification ended. That case is settled by a cookie check: complete, or
     * INTERRUPTED. Otherwise a stored message is shown again only when a key is pending or the
     * last state was ERROR or EXPIRED. For example, WAITING_CONFIRM with a key is shown in normal
     * color, and COMPLETE with no key shows nothing.
     */
    private void restoreLastAppLoginStatus() {
        String key = preferences.getString(PREF_APP_LOGIN_QRCODE_KEY, "");
        String state = preferences.getString(PREF_APP_LOGIN_STATE, "");
        String message = preferences.getString(PREF_APP_LOGIN_MESSAGE, "");
        boolean completionState = "APPLYING".equals(state) || "VERIFYING".equals(state);
        if (!completionState || !key.isBlank()) {
            if ((!key.isBlank()
                    || "ERROR".equals(state) || "EXPIRED".equals(state))
                    && !message.isBlank()) {
                appLoginStatusSticky = true;
                setNativeStatus(message, "ERROR".equals(state) || "EXPIRED".equals(state));
            }
            return;
        }
        if (hasAuthenticatedWebSession()) {
            completeAppLoginSessionState();
            loadFollowerPage();
        } else {
            recordAppLoginState("INTERRUPTED",
                    "上次官方 APP 确认后的同步被中断，请重新发起登录。", true);
        }
    }

    /**
     * First asks ActivityManager to move this task forward, then starts this activity with reorder
     * and single-top flags. If either step throws, the user is told to switch back by hand.
     */
    private void bringCompanionToFront() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
            Intent bringToFront = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(bringToFront);
            Log.i(APP_LOGIN_LOG_TAG, "foreground=requested");
        } catch (RuntimeException exception) {
            Log.w(APP_LOGIN_LOG_TAG, "foreground=request_failed", exception);
            setNativeStatus("官方 APP 已确认；请返回伴侣完成会话同步。", false);
        }
    }

    private boolean isOfficialBilibiliAppAvailable() {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://browser"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        probe.setPackage(BILIBILI_APP_PACKAGE);
        return probe.resolveActivity(getPackageManager()) != null;
    }

    /**
     * The bridge's nonce placeholder is replaced with the JSON-quoted nonce, so it becomes a
     * string literal. The userscript is injected from the bridge's evaluation callback, so the
     * bridge is in place before the script runs.
     */
    private void injectSnapshotTool() {
        try {
            if (exportBridgeSource == null) {
                exportBridgeSource = readAsset("companion-export-bridge.js");
            }
            if (snapshotSource == null) {
                snapshotSource = readAsset("bilibili-follower-mobile.user.js");
            }
            String bridge = exportBridgeSource.replace("__BRIDGE_NONCE_JSON__",
                    JSONObject.quote(bridgeNonce));
            webView.evaluateJavascript(bridge, value -> injectUserscript());
        } catch (IOException exception) {
            setNativeStatus("内置快照脚本读取失败：" + exception.getMessage(), true);
        }
    }

    private void injectUserscript() {
        // Rechecked here because a navigation may have started while the bridge was being
        // evaluated.
        if (!snapshotPageActive || snapshotSource == null) return;
        // If the element with that id already exists, injection is skipped and reported as
        // present. Otherwise the script runs through indirect eval in global scope, with a
        // sourceURL for debugging. The result is the id element's presence, or the error message.
        String expression = "(function(){const id='__bili_mobile_follower_test__';"
                + "if(document.getElementById(id)){return JSON.stringify({ok:true,alreadyPresent:true});}"
                + "try{(0,eval)(" + JSONObject.quote(snapshotSource
                + "\n//# sourceURL=bilibili-follower-mobile-companion.user.js")
                + ");return JSON.stringify({ok:!!document.getElementById(id),alreadyPresent:false});"
                + "}catch(error){return JSON.stringify({ok:false,error:String(error&&error.message||error)});}})()";
        webView.evaluateJavascript(expression, value -> {
            // evaluateJavascript returns the JSON string JSON-encoded again, so its inner quotes
            // arrive escaped. For example, a value of "{\"ok\":true,...}" contains the escaped
            // ok:true pattern that this test looks for.
            if (value == null || !value.contains("\\\"ok\\\":true")) {
                setNativeStatus("快照工具挂载结果异常；可点击“刷新”重试。", true);
            } else {
                setNativeStatus("快照工具已就绪。首次使用请先在网页中登录。", false);
            }
        });
    }

    /**
     * Reads the whole asset in 8 KiB chunks and decodes it as UTF-8.
     */
    private String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs on the UI thread. Requests are refused when the page is not the snapshot page or
     * another export is waiting. Otherwise pendingExport is claimed before dispatch, and each save
     * path releases it.
     */
    private void beginExport(PendingExport export) {
        if (!snapshotPageActive) {
            notifyExport(export, false, "保存已停止：当前页面不是粉丝页。");
            return;
        }
        if (pendingExport != null) {
            notifyExport(export, false, "已有文件正在等待保存，请先完成或取消系统选择器。");
            return;
        }
        pendingExport = export;
        // The mode comes from the live spinner selection, not from preferences.
        int mode = CompanionPolicy.normalizeMode(exportMode.getSelectedItemPosition());
        if (mode == CompanionPolicy.MODE_DOWNLOADS) {
            saveToDownloads(export);
            return;
        }
        if (mode == CompanionPolicy.MODE_CHOOSE_FILE) {
            openCreateDocument(export);
            return;
        }
        // In tree mode with no valid grant, the picker opens and the export continues in
        // onActivityResult.
        Uri treeUri = rememberedTreeUri();
        if (treeUri == null) {
            openTreePickerForExport();
        } else {
            saveToTree(export, treeUri);
        }
    }

    /**
     * The entry is inserted with IS_PENDING set to 1, bytes are written, then IS_PENDING is set to
     * 0. Any failure deletes the inserted entry so no partial file is left. The success message
     * uses the name the provider stored, falling back to export.name.
     */
    private void saveToDownloads(PendingExport export) {
        setNativeStatus("正在写入系统 Download…", false);
        fileExecutor.execute(() -> {
            Uri created = null;
            try {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, export.name);
                values.put(MediaStore.Downloads.MIME_TYPE, export.mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                created = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (created == null) throw new IOException("系统下载集合没有返回文件位置");
                writeBytes(created, export.bytes);

                ContentValues completed = new ContentValues();
                completed.put(MediaStore.Downloads.IS_PENDING, 0);
                int updated = resolver.update(created, completed, null, null);
                if (updated <= 0) throw new IOException("系统下载集合没有确认文件完成");
                finishExport(export, true, "保存成功：Download/" + queryDisplayName(created, export.name));
            } catch (Exception exception) {
                if (created != null) getContentResolver().delete(created, null, null);
                finishExport(export, false, "保存失败：" + concise(exception));
            }
        });
    }

    /**
     * The chosen URI is handled in onActivityResult under REQUEST_CREATE_DOCUMENT. If the picker
     * cannot start, the pending export is released at once.
     */
    private void openCreateDocument(PendingExport export) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(export.mime);
        intent.putExtra(Intent.EXTRA_TITLE, export.name);
        try {
            startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
            setNativeStatus("请在系统文件选择器中确认位置。", false);
        } catch (RuntimeException exception) {
            pendingExport = null;
            notifyExport(export, false, "系统文件选择器启动失败。");
        }
    }

    private void openTreePickerForExport() {
        launchTreePicker(REQUEST_OPEN_TREE, "请选择本次及以后保存快照的目录。");
    }

    private void openTreePickerForSettings() {
        // The settings picker is refused while an export is waiting for a result.
        if (pendingExport != null) {
            setNativeStatus("请先完成或取消当前文件保存。", true);
            return;
        }
        launchTreePicker(REQUEST_SELECT_TREE, "请选择要长期沿用的保存目录。");
    }

    private void launchTreePicker(int requestCode, String waitingStatus) {
        // Read, write, persistable and prefix grants are requested, and the picker starts at the
        // current tree when one is valid. On launch failure, an export request releases and
        // notifies the pending export; a settings request only shows an error.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        Uri current = rememberedTreeUri();
        if (current != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, current);
        }
        try {
            startActivityForResult(intent, requestCode);
            setNativeStatus(waitingStatus, false);
        } catch (RuntimeException exception) {
            if (requestCode == REQUEST_OPEN_TREE) {
                PendingExport export = pendingExport;
                pendingExport = null;
                if (export != null) notifyExport(export, false, "系统目录选择器启动失败。");
            } else {
                setNativeStatus("系统目录选择器启动失败：" + concise(exception), true);
            }
        }
    }

    /**
     * Creates a new document at the tree root. If writing fails, the partial document is deleted
     * and the error is rethrown. Any failure here clears the remembered tree and reports the
     * export as failed.
     */
    private void saveToTree(PendingExport export, Uri treeUri) {
        setNativeStatus("正在写入已记住目录…", false);
        fileExecutor.execute(() -> {
            try {
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                Uri created = DocumentsContract.createDocument(
                        getContentResolver(), parent, export.mime, export.name);
                if (created == null) throw new IOException("目录没有创建文件");
                try {
                    writeBytes(created, export.bytes);
                } catch (Exception exception) {
                    DocumentsContract.deleteDocument(getContentResolver(), created);
                    throw exception;
                }
                finishExport(export, true,
                        "保存成功：已记住目录/" + queryDisplayName(created, export.name));
            } catch (Exception exception) {
                clearRememberedTree(false);
                finishExport(export, false,
                        "目录写入失败，已清除失效目录：" + concise(exception));
            }
        });
    }

    /**
     * Writes into the document the user chose. Its display name is read back for the message.
     */
    private void saveToChosenDocument(PendingExport export, Uri documentUri) {
        setNativeStatus("正在写入所选文件…", false);
        fileExecutor.execute(() -> {
            try {
                writeBytes(documentUri, export.bytes);
                finishExport(export, true, "保存成功：" + queryDisplayName(documentUri, export.name));
            } catch (Exception exception) {
                finishExport(export, false, "保存失败：" + concise(exception));
            }
        });
    }

    private void writeBytes(Uri target, byte[] bytes) throws IOException {
        // Mode "w" writes the bytes from the start of the target.
        try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
            if (output == null) throw new IOException("系统没有返回可写输出流");
            output.write(bytes);
            output.flush();
        }
    }

    /**
     * Returns the first row's display name. A null cursor, an empty result, a blank value or a
     * provider exception all give the fallback.
     */
    private String queryDisplayName(Uri target, String fallback) {
        try (Cursor cursor = getContentResolver().query(
                target, new String[] {android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.isBlank()) return value;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the supplied name when the provider query fails.
        }
        return fallback;
    }

    /**
     * Posted to the UI thread. pendingExport is cleared only when its id matches, so a late finish
     * cannot release a different export.
     */
    private void finishExport(PendingExport export, boolean success, String message) {
        runOnUiThread(() -> {
            if (pendingExport != null && pendingExport.id.equals(export.id)) {
                pendingExport = null;
            }
            notifyExport(export, success, message);
        });
    }

    /**
     * Shows the message as status and as a toast (long on success, short on failure). It then
     * calls the page bridge's onNativeResult with the JSON-quoted id, the boolean and the message,
     * and does nothing in the page when no bridge is present.
     */
    private void notifyExport(PendingExport export, boolean success, String message) {
        setNativeStatus(message, !success);
        Toast.makeText(this, message, success ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        String expression = "(function(){const bridge=window.__BILI_COMPANION_DOWNLOAD_BRIDGE__;"
                + "if(bridge)bridge.onNativeResult(" + JSONObject.quote(export.id) + ","
                + success + "," + JSONObject.quote(message) + ");})()";
        webView.evaluateJavascript(expression, null);
    }

    /**
     * Returns the stored string as a Uri without checking any permission; blank or unparsable
     * values give null.
     */
    private Uri storedTreeUri() {
        String raw = preferences.getString(PREF_TREE_URI, "");
        if (raw == null || raw.isBlank()) return null;
        try {
            return Uri.parse(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A stored URI counts only while a persisted write grant exists. Otherwise the stored value is
     * removed, so calling this can erase the setting.
     */
    private Uri rememberedTreeUri() {
        Uri uri = storedTreeUri();
        if (uri == null) return null;
        if ((persistedFlagsFor(uri) & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) return uri;
        preferences.edit().remove(PREF_TREE_URI).apply();
        return null;
    }

    /**
     * The picker result must carry a write grant. The persistable permission taken includes read
     * only if read was granted. A failed commit with a tree different from the previous one
     * releases the new grant and throws. A different previous tree has its grant released only
     * after a successful save. For example, previous A and chosen B: when the commit succeeds, A
     * is released.
     */
    private Uri persistRememberedTree(Intent data) {
        Uri treeUri = data == null ? null : data.getData();
        if (treeUri == null) throw new SecurityException("系统没有返回目录");
        int flags = data.getFlags();
        if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
            throw new SecurityException("目录提供方没有授予持久写入权限");
        }
        Uri previous = rememberedTreeUri();
        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            getContentResolver().takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        boolean saved = preferences.edit().putString(PREF_TREE_URI, treeUri.toString()).commit();
        if (!saved && (previous == null || !previous.equals(treeUri))) {
            releaseTreePermission(treeUri);
            throw new SecurityException("保存目录设置没有持久化");
        }
        if (previous != null && !previous.equals(treeUri)) releaseTreePermission(previous);
        updateSavedFolderStatus();
        return treeUri;
    }

    /**
     * Searches the persisted grants for an exact URI match and converts its read and write
     * booleans into Intent flags. A null URI or no match gives 0.
     */
    private int persistedFlagsFor(Uri uri) {
        if (uri == null) return 0;
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            if (uri.equals(permission.getUri())) {
                int flags = permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0;
                if (permission.isWritePermission()) flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                return flags;
            }
        }
        return 0;
    }

    /**
     * Releases exactly the modes currently held, since releasing a mode that is not held throws.
     */
    private void releaseTreePermission(Uri uri) {
        int flags = persistedFlagsFor(uri);
        if (flags == 0) return;
        try {
            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    && (flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                getContentResolver().releasePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                getContentResolver().releasePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                getContentResolver().releasePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException ignored) {
            // A grant that can no longer be released is ignored.
        }
    }

    /**
     * The stored value is removed with commit, and the grant is released only after that succeeds.
     * saveToTree passes false to stay silent, since it reports its own message.
     */
    private void clearRememberedTree(boolean announce) {
        Uri previous = storedTreeUri();
        boolean saved = preferences.edit().remove(PREF_TREE_URI).commit();
        if (!saved) {
            if (announce) setNativeStatus("保存目录设置尚未清除，请重试。", true);
            return;
        }
        releaseTreePermission(previous);
        updateSavedFolderStatus();
        if (announce) setNativeStatus("已清除记住的保存目录。", false);
    }

    /**
     * Posted to the UI thread so executor code can call it. The clear button follows whether a
     * valid grant exists, whatever the mode.
     */
    private void updateSavedFolderStatus() {
        runOnUiThread(() -> {
            Uri treeUri = rememberedTreeUri();
            int mode = CompanionPolicy.normalizeMode(exportMode.getSelectedItemPosition());
            if (mode == CompanionPolicy.MODE_DOWNLOADS) {
                savedFolderStatus.setText(R.string.saved_folder_download);
            } else if (mode == CompanionPolicy.MODE_CHOOSE_FILE) {
                savedFolderStatus.setText(R.string.saved_folder_choose_each_time);
            } else if (treeUri == null) {
                savedFolderStatus.setText(R.string.saved_folder_not_selected);
            } else {
                savedFolderStatus.setText(getString(R.string.saved_folder_selected,
                        describeTree(treeUri)));
            }
            clearSavedFolder.setEnabled(treeUri != null);
        });
    }

    /**
     * Tries the provider's display name first, then the part of the tree document id after its
     * first colon. For example, "vol:Docs/Snap" gives "Docs/Snap", and an id ending at the colon
     * gives the internal-storage label.
     */
    private String describeTree(Uri uri) {
        String display = queryDisplayName(uri, "");
        if (display != null && !display.isBlank()) return display;
        try {
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            int colon = documentId.indexOf(':');
            if (colon >= 0) {
                String path = documentId.substring(colon + 1);
                return path.isBlank() ? "内部存储" : path;
            }
        } catch (RuntimeException ignored) {
            // Fall back to a generic label.
        }
        return "已授权目录";
    }

    /**
     * Posted to the UI thread, so any thread may call it.
     */
    private void setNativeStatus(String message, boolean error) {
        runOnUiThread(() -> {
            nativeStatus.setText(message);
            nativeStatus.setTextColor(getColor(error
                    ? android.R.color.holo_red_light : R.color.status_text));
        });
    }

    /**
     * Only the button sets the flag, and the dialog cannot be cancelled, so it reappears until
     * acknowledged. Accepting consent has already set the flag.
     */
    private void showIntroductionOnce() {
        if (preferences.getBoolean(PREF_INTRO_SHOWN, false)) return;
        new AlertDialog.Builder(this)
                .setTitle("B站粉丝快照伴侣")
                .setMessage("这是独立网页容器：无需 root、ADB 或 Frida。可点“网页登录”，也可选择“官方 APP 登录”并在 B站 APP 中确认。两种方式最终都只在伴侣自己的 Android WebView 沙箱中建立会话。顶栏“使用说明”包含完整顺序和每个按钮的用途。")
                .setPositiveButton("开始使用", (dialog, which) ->
                        preferences.edit().putBoolean(PREF_INTRO_SHOWN, true).apply())
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback field is cleared before delivery, so a new chooser request during delivery
        // does not answer it twice.
        if (requestCode == REQUEST_IMPORT_FILE && fileChooserCallback != null) {
            ValueCallback<Uri[]> callback = fileChooserCallback;
            fileChooserCallback = null;
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            return;
        }
        if (requestCode == REQUEST_CREATE_DOCUMENT) {
            // pendingExport is not saved in the instance state, so after recreation a returning
            // result finds no export and asks the user to save again.
            PendingExport export = pendingExport;
            if (export == null) {
                setNativeStatus("保存请求已结束，请回到快照面板重新点击保存。", true);
                return;
            }
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                saveToChosenDocument(export, data.getData());
            } else {
                pendingExport = null;
                notifyExport(export, false, "已取消保存。");
            }
            return;
        }
        // Both tree codes share this path. The export code needs the pending export; the settings
        // code changes only the saved folder.
        if (requestCode == REQUEST_OPEN_TREE || requestCode == REQUEST_SELECT_TREE) {
            boolean settingsOnly = requestCode == REQUEST_SELECT_TREE;
            PendingExport export = settingsOnly ? null : pendingExport;
            if (!settingsOnly && export == null) {
                setNativeStatus("保存请求已结束，请回到快照面板重新点击保存。", true);
                return;
            }
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    Uri treeUri = persistRememberedTree(data);
                    // A successful selection switches the spinner to remembered-tree mode.
                    exportMode.setSelection(CompanionPolicy.MODE_REMEMBER_TREE, false);
                    updateSavedFolderStatus();
                    if (settingsOnly) {
                        String message = "已选择固定目录：" + describeTree(treeUri);
                        setNativeStatus(message, false);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        saveToTree(export, treeUri);
                    }
                } catch (SecurityException exception) {
                    if (settingsOnly) {
                        setNativeStatus("目录权限没有保存：" + concise(exception), true);
                    } else {
                        pendingExport = null;
                        notifyExport(export, false, "目录权限没有保存：" + concise(exception));
                    }
                }
            } else if (settingsOnly) {
                setNativeStatus("已取消目录选择，原保存设置保持不变。", false);
            } else {
                pendingExport = null;
                notifyExport(export, false, "已取消目录选择。");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guide visibility and WebView history are saved; configureGuide and
        // startAfterPrivacyConsent read them back.
        outState.putBoolean(STATE_GUIDE_VISIBLE, guidePanel.getVisibility() == View.VISIBLE);
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Persist cookies before the activity leaves the foreground.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grants can be revoked while the app is in the background, so folder status and app
        // availability are refreshed before a stored login attempt is resumed.
        updateSavedFolderStatus();
        if (!appLoginRunning) {
            officialAppLogin.setEnabled(isOfficialBilibiliAppAvailable());
        }
        resumePendingAppLogin();
    }

    @Override
    protected void onDestroy() {
        // A pending chooser is answered with null, and login work is invalidated before the
        // executors are shut down. shutdownNow interrupts a poll that is sleeping.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        appLoginAttempt.incrementAndGet();
        appLoginRunning = false;
        resetAppLoginCompletion();
        fileExecutor.shutdownNow();
        appLoginExecutor.shutdownNow();
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback instanceof
                OnBackInvokedCallback) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) backInvokedCallback);
            backInvokedCallback = null;
        }
        // The interface is removed and loading stopped before destroy, so no bridge call reaches
        // the destroyed activity.
        webView.removeJavascriptInterface(JS_INTERFACE);
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    private void configureBackNavigation() {
        // On API 33 and later a back callback is registered; older versions go through the
        // onBackPressed override.
        if (Build.VERSION.SDK_INT < 33) return;
        OnBackInvokedCallback callback = this::handleBackNavigation;
        backInvokedCallback = callback;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    private void handleBackNavigation() {
        // Back steps through WebView history first and finishes the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishAfterTransition();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    private static String createNonce() {
        // 24 random bytes become 48 lowercase hex characters; %02x on a byte gives two digits even
        // for negative values.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value));
        return output.toString();
    }

    /**
     * Its method is called on a WebView background thread, so UI work is posted with
     * runOnUiThread. Calls without the nonce, outside the snapshot page, or with a name
     * CompanionPolicy.isToolFileName rejects return without any message.
     */
    private final class ExportInterface {
        @JavascriptInterface
        public void captureDownload(String id, String nonce, String name, String mime, String dataUrl) {
            if (!bridgeNonce.equals(nonce) || !snapshotPageActive
                    || !CompanionPolicy.isToolFileName(name)) {
                return;
            }
            // The data URL length is capped before decoding, so an oversized string is rejected
            // without allocating the decoded bytes. The decoded size is checked again below.
            if (dataUrl == null || dataUrl.length() > 22_373_717) {
                runOnUiThread(() -> setNativeStatus("导出文件超过 16 MiB 限制。", true));
                return;
            }
            int comma = dataUrl.indexOf(',');
            // A data URL without a comma or without ";base64" in its header is ignored without a
            // message.
            if (comma < 0 || !dataUrl.substring(0, comma).contains(";base64")) return;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below reports.
                byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
                if (bytes.length > CompanionPolicy.MAX_EXPORT_BYTES) {
                    runOnUiThread(() -> setNativeStatus("导出文件超过 16 MiB 限制。", true));
                    return;
                }
                // The mime type comes from the sanitized name; the page's mime argument is not
                // used.
                String safeName = CompanionPolicy.sanitizeFileName(name);
                // String.valueOf turns a null id into "null", so finishExport's equals check never
                // meets a null id.
                PendingExport export = new PendingExport(String.valueOf(id),
                        safeName,
                        CompanionPolicy.mimeFor(safeName), bytes);
                runOnUiThread(() -> beginExport(export));
            } catch (IllegalArgumentException exception) {
                runOnUiThread(() -> setNativeStatus("导出文件编码无效。", true));
            }
        }
    }

    /**
     * Holds the decoded bytes until they are written. id matches the page's request so the result
     * can be sent back to it.
     */
    private static final class PendingExport {
        final String id;
        final String name;
        final String mime;
        final byte[] bytes;

        PendingExport(String id, String name, String mime, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /**
     * Falls back to the exception's simple class name when there is no message or it is blank.
     */
    private static String concise(Exception exception) {
        String detail = exception.getMessage();
        if (detail == null || detail.isBlank()) detail = exception.getClass().getSimpleName();
        return detail;
    }
}
