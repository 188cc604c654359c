/*
 * Drives MainActivity through its real life cycle and WebView under Robolectric, playing the
 * page's side by hand. ShadowWebView records loads and evaluated scripts, and the tests answer
 * evaluateJavascript callbacks or call the registered JavaScript interface themselves. Tests seed
 * the app's SharedPreferences file before start and read it afterwards. The main looper must be
 * idled after each click, selection or activity result so posted work has run before assertions. A
 * small documents provider and a proxied WebView factory let folder saving and the page's file
 * chooser run end to end.
 */
package io.github.elledex.bilibilifollowersnapshot.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FOLLOWER_PAGE = "https://space.bilibili.com/h5/follow";

    /**
     * The same preferences file the activity reads; Robolectric gives each test a fresh
     * application, so nothing carries over unless a test writes it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("bili_follower_companion", Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> start(boolean consented) {
        // The consent and intro flags are committed before the activity is built, so onCreate
        // already sees them.
        if (consented) {
            prefs().edit().putBoolean("privacy_accepted_v1", true)
                    .putBoolean("intro_shown", true).commit();
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the activity posted while starting, such as the consent dialog or the first
        // page load.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.nativeStatus)).getText().toString();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Clicks a dialog button, then runs what the click posted; getButton is null until the dialog
     * has been shown.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void privacyConsentGatesTheStart() {
        // Declining consent finishes the activity.
        MainActivity exiting = start(false).get();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exiting.isFinishing());

        MainActivity activity = start(false).get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing loads in the WebView while consent is still pending.
        assertEquals(null, shadowOf(web(activity)).getLastLoadedUrl());
        // The neutral button opens the policy as a second dialog and leaves the consent dialog
        // open; accepting afterwards stores the flag and loads the follower page.
        click(consent, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_policy_title),
                shadowOf(policy).getTitle().toString());
        assertTrue(consent.isShowing());
        click(consent, DialogInterface.BUTTON_POSITIVE);
        assertFalse(consent.isShowing());
        assertTrue(prefs().getBoolean("privacy_accepted_v1", false));
        assertEquals(FOLLOWER_PAGE, shadowOf(web(activity)).getLastLoadedUrl());

        // A stored login error becomes the status on the next start; since consent is stored, no
        // new dialog appears, which assertSame checks by finding the policy dialog still the
        // latest.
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
        // The guide starts hidden; one click shows it and switches both label and content
        // description to the hide text.
        TextView toggle = activity.findViewById(R.id.toggleGuide);
        assertEquals(View.GONE, activity.findViewById(R.id.guidePanel).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guidePanel).getVisibility());
        assertEquals(activity.getString(R.string.hide_guide), toggle.getText().toString());
        assertEquals(activity.getString(R.string.hide_guide), toggle.getContentDescription());

        // recreate() saves and restores instance state, so the open guide and its label survive.
        MainActivity recreated = controller.recreate().get();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.guidePanel).getVisibility());
        TextView label = recreated.findViewById(R.id.toggleGuide);
        assertEquals(activity.getString(R.string.hide_guide), label.getText().toString());
    }

    /** Loads a page that then finishes, as the host's WebView would. */
    private static ShadowWebView page(MainActivity activity, String url) {
        // Client callbacks must be enabled before loadUrl, or the page-started and page-finished
        // callbacks never fire and nothing is injected.
        ShadowWebView shadow = shadowOf(web(activity));
        shadow.performSuccessfulPageLoadClientCallbacks();
        web(activity).loadUrl(url);
        ShadowLooper.idleMainLooper();
        return shadow;
    }

    /** Plays the page: the bridge, then the snapshot tool, answered as a page would. */
    private static String mountTool(MainActivity activity, boolean ok) {
        ShadowWebView shadow = page(activity, FOLLOWER_PAGE);
        // The first script evaluated on the follower page is the bridge; answering its callback
        // with JSON null leads to the tool being injected through an indirect eval.
        String bridge = shadow.getLastEvaluatedJavascript();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("(0,eval)("));
        // The callback value is a JSON string whose content is itself JSON, hence the double
        // escaping; it decodes to an ok object or to an error object.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(ok
                ? "\"{\\\"ok\\\":true,\\\"alreadyPresent\\\":false}\""
                : "\"{\\\"ok\\\":false,\\\"error\\\":\\\"boom\\\"}\"");
        ShadowLooper.idleMainLooper();
        return bridge;
    }

    @Test
    public void followerPageMountsTheSnapshotTool() {
        MainActivity activity = start(true).get();
        // A page that is not a follower page gets no script at all.
        ShadowWebView shadow = page(activity, "https://www.bilibili.com/");
        assertEquals(null, shadow.getLastEvaluatedJavascript());
        activity.findViewById(R.id.openFollowerPage).performClick();
        assertEquals(FOLLOWER_PAGE, shadow.getLastLoadedUrl());

        String bridge = mountTool(activity, true);
        // Each mount replaces the placeholder with a 48-digit lowercase hex nonce.
        assertFalse(bridge.contains("__BRIDGE_NONCE_JSON__"));
        assertTrue(bridge.matches("(?s).*const nonce = \"[0-9a-f]{48}\";.*"));
        assertEquals("快照工具已就绪。首次使用请先在网页中登录。", status(activity));
        // A failed mount answer switches the status to the retry message.
        mountTool(activity, false);
        assertEquals("快照工具挂载结果异常；可点击“刷新”重试。", status(activity));

        activity.findViewById(R.id.reloadPage).performClick();
        // Refresh reloads the current page rather than loading a URL again.
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void webLoginCancelsThePendingAppLogin() {
        MainActivity activity = start(true).get();
        // Seeds a pending app login; choosing web login must erase its key and state and enable
        // the app-login button again.
        prefs().edit().putString("app_login_qrcode_key", "abcdefghijklmnop0123")
                .putString("app_login_state", "WAITING_SCAN").commit();
        activity.findViewById(R.id.webLogin).performClick();
        assertEquals("https://passport.bilibili.com/login", shadowOf(web(activity)).getLastLoadedUrl());
        assertFalse(prefs().contains("app_login_qrcode_key"));
        assertFalse(prefs().contains("app_login_state"));
        assertEquals("请在伴侣网页中完成登录；完成后点击“粉丝页”。", status(activity));
        assertTrue(activity.findViewById(R.id.officialAppLogin).isEnabled());
    }

    @Test
    public void logoutClearsCookiesAndHistory() {
        MainActivity activity = start(true).get();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://www.bilibili.com/", "SESSDATA=s");
        cookies.setCookie("https://www.bilibili.com/", "DedeUserID=42");
        ShadowWebView shadow = shadowOf(web(activity));
        // Callbacks are enabled so the storage-clearing script from logout is recorded.
        shadow.performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.logoutSession).performClick();
        // Logout asks first; only the positive button clears storage, cookies and history, loads
        // the login page and stores SIGNED_OUT.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("sessionStorage.clear()"));
        assertEquals(null, cookies.getCookie("https://www.bilibili.com/"));
        assertEquals("https://passport.bilibili.com/login", shadow.getLastLoadedUrl());
        assertEquals("SIGNED_OUT", prefs().getString("app_login_state", ""));
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void authorProfileSupportAndPolicy() {
        MainActivity activity = start(true).get();
        activity.findViewById(R.id.supportAuthor).performClick();
        AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.support_dialog_title), shadowOf(support).getTitle().toString());
        click(support, DialogInterface.BUTTON_POSITIVE);
        // Confirming support starts a view intent for the author's profile and sets the opened
        // status.
        assertEquals(MainActivity.AUTHOR_PROFILE_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("已打开作者 B站主页。", status(activity));
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // drives the not-found status.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.authorProfile).performClick();
        assertEquals("未找到可打开作者主页的应用。", status(activity));

        activity.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(activity.getString(R.string.privacy_policy_full),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Tree URI the picker result carries; the part of the document id after the colon is a path
     * under Documents.root.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "primary:Snaps");

    /** The system's documents provider for the folder that the tree picker hands back. */
    public static class Documents extends DocumentsProvider {
        /**
         * The external-storage authority, so URIs built with DocumentsContract route to this
         * provider.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Set by registerDocuments; static because the provider instance is created by
         * Robolectric, not by the test.
         */
        static File root;

        private static File file(String documentId) {
            // Drops everything up to the first colon, so primary:Snaps/x.json maps to
            // root/Snaps/x.json; an id without a colon maps whole, since indexOf gives -1 and
            // substring starts at 0.
            return new File(root, documentId.substring(documentId.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // No roots are reported.
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            // Only the display name column is filled, which is where a folder label such as Snaps
            // comes from.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file(documentId).getName()});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // Always empty, so a new document never collides with an existing one.
            return new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // A document is a child when its id extends the parent id after a slash, matching the
            // ids createDocument builds.
            return documentId.startsWith(parentId + "/");
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) {
            // Nothing is created on disk; the file appears when openDocument opens it in a writing
            // mode.
            return parentId + "/" + displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // parseMode turns the resolver's mode string into ParcelFileDescriptor flags, so a
            // write mode creates the file.
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static void registerDocuments() throws IOException {
        // A fresh temporary root per call, holding the Snaps folder that TREE points to.
        Documents.root = Files.createTempDirectory("documents").toFile();
        assertTrue(new File(Documents.root, "Snaps").mkdir());
        ProviderInfo info = new ProviderInfo();
        info.authority = Documents.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under its authority so resolver calls on TREE reach it.
        Robolectric.buildContentProvider(Documents.class).create(info);
    }

    private static Intent pickedTree() {
        // The persistable flag is required for takePersistableUriPermission, so without it the
        // activity could not keep the grant.
        return new Intent().setData(TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static String folderStatus(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.savedFolderStatus)).getText().toString();
    }

    private static void selectMode(MainActivity activity, int mode) {
        ((Spinner) activity.findViewById(R.id.exportMode)).setSelection(mode);
        // The spinner's selection listener runs only once the looper is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saveLocationModesAndRememberedFolder() throws Exception {
        registerDocuments();
        MainActivity activity = start(true).get();
        // Mode 1 asks each time, mode 2 uses a remembered folder (none yet), and mode 0 writes to
        // Download; each choice is stored as export_mode and updates both status lines.
        selectMode(activity, 1);
        assertEquals(1, prefs().getInt("export_mode", 0));
        assertEquals(activity.getString(R.string.saved_folder_choose_each_time), folderStatus(activity));
        assertEquals("保存模式：每次打开系统文件选择器。", status(activity));
        selectMode(activity, 2);
        assertEquals(activity.getString(R.string.saved_folder_not_selected), folderStatus(activity));
        assertEquals("固定目录尚未选择；可立即点击“选择目录”。", status(activity));
        selectMode(activity, 0);
        assertEquals(activity.getString(R.string.saved_folder_download), folderStatus(activity));
        assertEquals("保存模式：直接写入系统 Download。", status(activity));

        // Choosing a folder opens the tree picker; a returned grant is persisted, the URI stored,
        // and the mode switched to 2.
        activity.findViewById(R.id.chooseSavedFolder).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedTree());
        ShadowLooper.idleMainLooper();
        assertEquals(TREE.toString(), prefs().getString("tree_uri", ""));
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(2, prefs().getInt("export_mode", 0));
        assertEquals("已选择固定目录：Snaps", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.saved_folder_selected, "Snaps"), folderStatus(activity));
        assertTrue(activity.findViewById(R.id.clearSavedFolder).isEnabled());

        // Clearing removes the stored URI and releases the persisted permission.
        activity.findViewById(R.id.clearSavedFolder).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().contains("tree_uri"));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals("已清除记住的保存目录。", status(activity));
        assertFalse(activity.findViewById(R.id.clearSavedFolder).isEnabled());
    }

    /**
     * The bytes every successful export must write unchanged.
     */
    private static final byte[] SNAPSHOT = "{\"followers\":[]}".getBytes(StandardCharsets.UTF_8);
    /**
     * A name with the tool prefix and .json extension, so it passes the file-name rule.
     */
    private static final String NAME = "B站粉丝快照-42-20260102-030405.json";

    /** Hands a file to the page's CompanionExport interface, as the export bridge does. */
    private static void export(MainActivity activity, String nonce, String name) throws Exception {
        // captureDownload is called by reflection with id, nonce, name, MIME type and a base64
        // data URL; setAccessible avoids access errors if the interface class is not public.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("CompanionExport");
        Method capture = bridge.getClass().getMethod("captureDownload",
                String.class, String.class, String.class, String.class, String.class);
        capture.setAccessible(true);
        capture.invoke(bridge, "id-1", nonce, name, "application/json",
                "data:application/json;base64," + Base64.getEncoder().encodeToString(SNAPSHOT));
        ShadowLooper.idleMainLooper();
    }

    private static String nonce(String bridge) {
        // Takes the first quoted 48-digit hex string in the bridge source, which is the nonce.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\"([0-9a-f]{48})\"").matcher(bridge);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /** Waits for the page to be told the export's result, and checks it. */
    private static void assertTold(MainActivity activity, String result) throws InterruptedException {
        String script = null;
        // Saving runs on a background executor, so the looper is idled and checked up to 250
        // times, 20 ms apart (about 5 s), until a result script appears.
        for (int wait = 0; wait < 250; wait++) {
            ShadowLooper.idleMainLooper();
            script = shadowOf(web(activity)).getLastEvaluatedJavascript();
            if (script != null && script.contains("onNativeResult(")) break;
            Thread.sleep(20);
        }
        assertTrue(script, script != null && script.contains(result));
        // Evaluating an empty script replaces the last recorded one, so a later wait cannot match
        // this result again.
        web(activity).evaluateJavascript("", null);
    }

    @Test
    public void exportsAreSavedByTheMode() throws Exception {
        registerDocuments();
        MainActivity activity = start(true).get();
        String nonce = nonce(mountTool(activity, true));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

        // A wrong nonce and a name without the tool prefix are both ignored, so nothing is
        // inserted.
        export(activity, "0".repeat(48), NAME);
        export(activity, nonce, "notes.json");
        assertTrue(resolver.getInsertStatements().isEmpty());

        ByteArrayOutputStream download = new ByteArrayOutputStream();
        // The stream is registered for the URI the Download insert is expected to return,
        // capturing the written bytes.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), download);
        export(activity, nonce, NAME);
        // The message is embedded as a JSON string, so the slash appears escaped.
        assertTold(activity, "onNativeResult(\"id-1\",true,\"保存成功：Download\\/" + NAME + "\")");
        assertArrayEquals(SNAPSHOT, download.toByteArray());
        assertEquals(NAME, resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));

        selectMode(activity, 1);
        // After each mode change the tool is mounted again before exporting.
        mountTool(activity, true);
        export(activity, nonce, NAME);
        // Ask-each-time mode opens a create-document picker titled with the file name; cancelling
        // reports failure to the page, and a chosen URI receives the bytes.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(NAME, create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertTold(activity, ",false,\"已取消保存。\")");
        export(activity, nonce, NAME);
        Uri chosen = Uri.parse("content://picked/document/1");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        resolver.registerOutputStream(chosen, document);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(chosen));
        assertTold(activity, ",true,\"保存成功：" + NAME + "\")");
        assertArrayEquals(SNAPSHOT, document.toByteArray());

        selectMode(activity, 2);
        mountTool(activity, true);
        export(activity, nonce, NAME);
        // In mode 2 with no folder yet, the export first asks for a tree, then writes into it and
        // remembers it.
        Intent tree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK, pickedTree());
        assertTold(activity, ",true,\"保存成功：已记住目录\\/" + NAME + "\")");
        assertArrayEquals(SNAPSHOT, Files.readAllBytes(new File(Documents.root, "Snaps/" + NAME).toPath()));
        assertEquals(TREE.toString(), prefs().getString("tree_uri", ""));

        // Off the follower page the export is dropped silently: no picker starts and no result
        // script is evaluated, so the last script is still the empty one from assertTold.
        page(activity, "https://www.bilibili.com/");
        export(activity, nonce, NAME);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    /** Plays the host WebView's part of FileChooserParams.parseResult, which Robolectric lacks. */
    private static void setWebViewProvider(boolean installed) throws Exception {
        // Installs a proxy provider whose every method returns a parser; the parser maps RESULT_OK
        // with an intent to that intent's data URI and anything else to null.
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[] {((Intent) args[1]).getData()} : null);
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        // Passing false clears the provider so later tests run without it.
        instance.set(null, installed ? Proxy.newProxyInstance(provider.getClassLoader(),
                new Class<?>[] {provider}, (proxy, method, args) -> parser) : null);
    }

    @Test
    public void pageFileInputGetsThePickedFile() throws Exception {
        // The provider must be in place before the chooser result is parsed.
        setWebViewProvider(true);
        MainActivity activity = start(true).get();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"application/json"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("application/json");
            }
        };
        Uri picked = Uri.parse("content://picked/snapshot.json");
        // First a picked file, then a cancel: the page callback gets the URI array, then null.
        for (Intent result : new Intent[] {new Intent().setData(picked), null}) {
            // true tells the WebView the chooser is handled and its callback will be answered.
            assertTrue(chrome.onShowFileChooser(web(activity), received::add, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(activity).receiveResult(chooser,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertEquals(2, received.size());
        assertArrayEquals(new Uri[] {picked}, received.get(0));
        assertEquals(null, received.get(1));
        setWebViewProvider(false);
    }

    /**
     * Builds a GET request in which only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void navigationStaysOnBilibiliAndBackLeavesThePage() {
        MainActivity activity = start(true).get();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // Bilibili pages stay in the WebView, and subframe requests are never overridden, whatever
        // their host.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://m.bilibili.com/video/1", true)));
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://ads.example.com/", false)));
        // A foreign main-frame URL is handed to the system as a browsable view intent.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://example.com/a", true)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/a", external.getDataString());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("已交给系统处理外部链接。", status(activity));
        // An intent: URL is launched with its selector removed.
        assertTrue(client.shouldOverrideUrlLoading(web(activity),
                request("intent://x#Intent;scheme=https;SEL;component=a.b/.C;end", true)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity().getSelector());
        // With no activity able to resolve the link, it is blocked and the status says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://example.com/b", true)));
        assertEquals("已阻止非 B站页面在伴侣内打开。", status(activity));

        // Back steps through WebView history while it can; otherwise it finishes the activity.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyEndsBackgroundWorkAndRemovesTheBridge() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        WebView web = web(activity);
        assertTrue(shadowOf(web).getJavascriptInterface("CompanionExport") != null);
        // Destroy removes the JavaScript interface, destroys the WebView and shuts down both
        // executors, which are read from private fields by reflection.
        controller.pause().stop().destroy();
        assertEquals(null, shadowOf(web).getJavascriptInterface("CompanionExport"));
        assertTrue(shadowOf(web).wasDestroyCalled());
        for (String name : new String[] {"fileExecutor", "appLoginExecutor"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            assertTrue(((ExecutorService) field.get(activity)).isShutdown());
        }
    }
}
