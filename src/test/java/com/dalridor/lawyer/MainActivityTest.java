/*
 * Drives MainActivity under Robolectric and checks its web view setup, file picking, link
 * hand-off, back key, WeChat sharing and update prompt. Helpers call into shadows: start builds a
 * fresh activity and clears its started intents, started pops the next one as one string, and
 * choose and overrides invoke the web view's clients directly. Update tests call serve before
 * start, then poll with find, because their popups appear only after the version reply.
 */
package com.dalridor.lawyer;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.net.http.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import com.tencent.smtt.sdk.QbSdk;
import java.io.*;
import java.lang.reflect.*;
import java.security.KeyStore;
import java.util.*;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import org.json.JSONException;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app as its manifest joins it; src/test/hosts points lawyer.example at this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WebView web;

    /**
     * Runs the full setup lifecycle from the manifest's launcher intent, then clears started
     * activities so later checks see only what the test triggers.
     */
    private void start() {
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The platform WebView behind the X5 wrapper, whose Robolectric shadow records loads,
        // clients and history.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webView)).getView();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Action, categories and data joined by spaces, so a missing part reads null; the whole result
     * is null when nothing was started.
     */
    private String started() {
        var intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getCategories() + " " + intent.getDataString();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void startInitialisesX5AndOpensTheWebApp() {
        // The manifest's App class must have started X5 before any activity exists.
        assertTrue(app instanceof App && QbSdk.getIsInitX5Environment());
        start();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE.
        assertEquals(2, web.getSettings().getMixedContentMode());
        assertNotNull(shadowOf(web).getJavascriptInterface("h5CallNative"));
        assertEquals("https://lawyer.example/Wx/Laworder/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("lawyer.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        assertArrayEquals(new String[] {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting only WRITE_EXTERNAL_STORAGE stops the request on the next start, though
        // READ_PHONE_STATE is still missing.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Opens the chooser with no FileChooserParams and a callback that appends each answer, then
     * returns result and picked to the activity; true means the activity will call back.
     */
    private Intent choose(List<Uri[]> answers, int result, Intent picked) {
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
        var chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, result, picked);
        return chooser;
    }

    @Test
    public void uploadAnswersThePageWithThePickedFiles() {
        start();
        var answers = new ArrayList<Uri[]>();
        var chooser = choose(answers, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a")));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " */* true 选择图片", pick.getAction() + " " + pick.getType() + " "
                + pick.hasCategory(Intent.CATEGORY_OPENABLE) + " " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        var several = new Intent().setData(Uri.parse("content://a"));
        // With clip data the clip URIs are answered and the data URI is left out, as the second
        // entry shows.
        several.setClipData(ClipData.newRawUri("", Uri.parse("content://b")));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://c")));
        choose(answers, Activity.RESULT_OK, several);
        // A cancelled pick still calls back, with null.
        choose(answers, Activity.RESULT_CANCELED, null);
        assertEquals("[[content://a], [content://b, content://c], null]", Arrays.deepToString(answers.toArray()));
    }

    /**
     * A dynamic proxy implements the request: getUrl gives url, boolean methods such as
     * isForMainFrame give false, and everything else gives null.
     */
    private boolean overrides(String url) {
        var request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void pageRequestsHandOffLinksKeepCookiesAndCancelCertificateErrors() {
        start();
        // weixin opens by ACTION_VIEW, tel by ACTION_DIAL, which shows the dialler without
        // calling, and a same-site PDF by a BROWSABLE view; an ordinary page returns false and
        // stays in the web view.
        assertTrue(overrides("weixin://wap/pay?id=1"));
        assertEquals(Intent.ACTION_VIEW + " null weixin://wap/pay?id=1", started());
        assertTrue(overrides("tel:10086"));
        assertEquals(Intent.ACTION_DIAL + " null tel:10086", started());
        assertTrue(overrides("https://lawyer.example/data/a.pdf"));
        assertEquals(Intent.ACTION_VIEW + " {android.intent.category.BROWSABLE} https://lawyer.example/data/a.pdf", started());
        assertFalse(overrides("https://lawyer.example/b.html"));
        assertNull(started());
        // Switched off first so the assertion shows onPageFinished turning cookies back on.
        CookieManager.getInstance().setAcceptCookie(false);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://lawyer.example/");
        assertTrue(CookieManager.getInstance().acceptCookie());
        var handler = new SslErrorHandler();
        // 3 is SslError.SSL_UNTRUSTED; the activity cancels rather than proceeds.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(3, (SslCertificate) null, "https://lawyer.example/"));
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void backStepsThroughTheWebHistoryThenLeaves() {
        start();
        shadowOf(web).pushEntryToHistory("https://lawyer.example/a.html");
        shadowOf(web).pushEntryToHistory("https://lawyer.example/b.html");
        // Each press is a full down and up. The first goes back one page; the second finds none
        // left, so the goBack count stays 1 and the activity finishes.
        for (int press = 0; press < 2; press++) {
            assertFalse(activity.isFinishing());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(web).getGoBackInvocations());
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Idles the main looper so the posted share sheet appears, clicks the row, and checks that the
     * sheet has closed, since the row's id is gone.
     */
    private void share(int target) throws JSONException {
        activity.nativeShare("{\"url\":\"https://lawyer.example/case\",\"title\":\"Case\",\"describe\":\"About\"}");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(target).performClick();
        assertNull(activity.findViewById(target));
    }

    @Test
    public void shareSendsTheWebPageToTheChosenWeChatSceneOnlyWithWeChat() throws Exception {
        start();
        // A JSON array throws before any sheet is posted, as the next lines check.
        assertThrows(JSONException.class, () -> activity.nativeShare("[\"Case\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.ll_friend));
        share(R.id.ll_friend);
        // Without WeChat installed, the click closes the sheet but starts nothing.
        assertNull(started());

        // The fake WeChat package carries the signature the WeChat SDK checks, read from its
        // private field, so the SDK goes on to send the request.
        var signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        var wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // The friend row sends scene 0 and the timeline row scene 1, read under the SDK's bundle
        // keys, with a non-empty thumbnail.
        for (int scene = 0; scene < 2; scene++) {
            share(scene == 0 ? R.id.ll_friend : R.id.ll_timeline);
            var sent = shadowOf(activity).getNextStartedActivity().getExtras();
            assertEquals("Case About https://lawyer.example/case " + scene, sent.getString("_wxobject_title") + " "
                    + sent.getString("_wxobject_description") + " " + sent.getString("_wxwebpageobject_webpageUrl") + " "
                    + sent.getInt("_wxapi_sendmessagetowx_req_scene"));
            assertTrue(sent.getByteArray("_wxobject_thumbdata").length > 0);
        }
    }

    /** Serves the replies over TLS as lawyer.example, trusted through javax.net.ssl.trustStore. */
    private void serve(String... replies) throws Exception {
        var certificate = new HeldCertificate.Builder().addSubjectAlternativeName("lawyer.example").build();
        // A store holding only this certificate, written to a file because trustStore names a
        // file.
        var trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("lawyer", certificate.certificate());
        try (var out = new FileOutputStream("target/trusted.p12")) {
            trusted.store(out, "trusted".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", "target/trusted.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        for (String reply : replies) {
            // Replies answer requests in order, so the three-reply test needs one start per reply.
            server.enqueue(new MockResponse().setBody(reply));
        }
        server.start(443);
    }

    /** The views shown with this text; none after two seconds. */
    private List<View> find(String text) throws InterruptedException {
        var found = new ArrayList<View>();
        // Up to 40 polls of 50 ms, idling the main looper each time so posted popups get shown,
        // stopping at the first match; matching is a case-insensitive contains, so com.market.
        // finds both rows.
        for (int i = 0; i < 40 && found.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found;
    }

    @Test
    public void newerVersionOffersEachInstalledMarketOnce() throws Exception {
        // site_android 1.0.1 prompts here, while 1.0.0 in the next test does not.
        serve("{\"c\":1,\"o\":{\"site_android\":\"1.0.1\"}}");
        var packages = shadowOf(app.getPackageManager());
        // Two activities per market answer market: links, so the query lists each package twice
        // and the sheet must still show two rows; the label is the package name so find can match
        // it.
        for (String market : new String[] {"com.market.one", "com.market.two"}) {
            var info = new PackageInfo();
            info.packageName = market;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.nonLocalizedLabel = market;
            packages.installPackage(info);
            for (String page : new String[] {".Details", ".Search"}) {
                var component = new ComponentName(market, market + page);
                packages.addActivityIfNotPresent(component);
                var filter = new IntentFilter(Intent.ACTION_VIEW);
                filter.addDataScheme("market");
                packages.addIntentFilterForActivity(component, filter);
            }
        }
        start();
        assertEquals("/App/Common/version", server.takeRequest().getPath());
        assertEquals(1, find("发现新版本，是否更新？").size());
        find("确定").get(0).performClick();
        assertEquals(2, find("com.market.").size());
        find("com.market.two").get(0).performClick();
        // peek leaves the intent for started to pop next.
        assertEquals("com.market.two", shadowOf(activity).peekNextStartedActivity().getPackage());
        assertEquals(Intent.ACTION_VIEW + " null market://details?id=com.dalridor.lawyer", started());
        assertNull(activity.findViewById(R.id.ll_market));
    }

    @Test
    public void noPromptForAnOlderVersionAFailedAnswerOrNoJson() throws Exception {
        // An older version, a newer one with c 0, and a body that is not JSON.
        serve("{\"c\":1,\"o\":{\"site_android\":\"1.0.0\"}}", "{\"c\":0,\"o\":{\"site_android\":\"9.9.9\"}}", "<html>");
        for (int reply = 0; reply < 3; reply++) {
            start();
            // Waiting for the request means this start has taken its reply before find looks.
            server.takeRequest();
            assertTrue(find("发现新版本").isEmpty());
        }
    }
}
