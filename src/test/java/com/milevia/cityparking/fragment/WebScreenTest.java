/*
 * Exercises the web screen itself through WebActivity: toolbar and back handling, tagged history
 * steps, extra WebView containers, pull to refresh, loading and error overlays, link routing, file
 * choosing, app and device info callbacks, status bar styles, the popup WebDialog and the store
 * chosen for upgrades. Each test starts from a page opened at U by openHome. open() replaces the
 * fields w, sw and js, so a test that reopens must read them again. History shadows WebView so
 * canGoBackOrForward works on the shadow's back-forward list, which push() fills, and
 * backToWebTag's steps are checked by the resulting URL. req builds WebResourceRequest proxies
 * that drive the WebViewClient directly.
 */
package com.milevia.cityparking.fragment;

import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.WebDialog;
import com.milevia.cityparking.activity.*;
import com.milevia.cityparking.huainan.R;
import com.milevia.cityparking.widget.MyWebView;
import helper.PolicyManager;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreenTest.History.class)
public class WebScreenTest {
    static final String U = "https://x/home";
    /**
     * Error object used only to trigger onReceivedError; its code and text are not checked.
     */
    static final WebResourceError ERR = new WebResourceError() {
        public int getErrorCode() { return 0; }
        public CharSequence getDescription() { return "x"; }
    };
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * State of the page opened last; open() and showDialog() replace these fields.
     */
    Page p;
    BaseWebFragment.JSInterface js;
    MyWebView w, dw;
    ShadowWebView sw;
    WebDialog dialog;

    /** Robolectric's WebView can't step by n: use the shadow's history. */
    @Implements(WebView.class)
    public static class History extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            var l = copyBackForwardList();
            // From index 3, a step of -2 reaches index 1 and is allowed; any target outside 0 to
            // size minus one is refused.
            int i = l.getCurrentIndex() + steps;
            return i >= 0 && i < l.getSize();
        }
    }

    @Before
    public void openHome() {
        open(false);
    }

    void open(boolean nativeBack) {
        p = Page.open(U, nativeBack);
        w = p.webView();
        sw = shadowOf(w);
        js = p.bridge();
    }

    <T extends View> T find(int id) {
        return p.activity.findViewById(id);
    }

    static WebResourceRequest req(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed url and every other call with mainFrame, so
        // only getUrl and boolean methods such as isForMainFrame give usable answers.
        return (WebResourceRequest) Proxy.newProxyInstance(Page.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (o, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs delayed tasks that fall due, unlike
        // Page.idle, which runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sent(WebView v, String callback) {
        assertEquals("javascript:" + callback, Page.lastJs(v));
    }

    static void swipe(View v, float fromX, float toX) {
        // A down event and then an up event 50 ms later at the same height; only x changes, so the
        // gesture is a horizontal swipe from fromX to toX.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    void push(String... urls) {
        // Adds history entries without loading anything, so getUrl follows the latest entry
        // pushed.
        for (String u : urls) sw.pushEntryToHistory(u);
    }

    String backTo(String tag) {
        js.backToWebTag(tag);
        Page.idle();
        return w.getUrl();
    }

    Intent next() {
        // Next activity started anywhere in the app, read from the application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void titleAndBackSteps() {
        // With no url extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
        // Reopened with native back on, the toolbar is shown with a navigation icon.
        open(true);
        Toolbar bar = find(R.id.toolbar);
        assertEquals(VISIBLE, bar.getVisibility());
        assertNotNull(bar.getNavigationIcon());
        sw.getWebChromeClient().onReceivedTitle(w, "Home");
        // An empty title leaves the earlier title in place.
        sw.getWebChromeClient().onReceivedTitle(w, "");
        assertEquals("Home", ((TextView) find(R.id.tv_title)).getText().toString());
        push("a", "b");
        // With history a and b, the back press steps the WebView back to a instead of closing.
        p.activity.onBackPressed();
        assertEquals("a", w.getUrl());
        // With native back on, a plain https link is taken over and loaded by the app, while on
        // the default page opened without it the same kind of link returns false.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, req("https://x/c", true)));
        assertEquals("https://x/c", shadowOf(p.webView()).getLastLoadedUrl());
        // The toolbar's home button keeps the same WebView current.
        p.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertSame(w, p.webView());
        // A leftward swipe from x 300 to 10 is reported to the page instead of being acted on.
        swipe(w, 300, 10);
        sent(w, "onSlideToLeft()");
        // With native back disabled, the back press goes to the page as onNativeBack.
        js.setNativeBackBtnEnable("false");
        p.activity.onBackPressed();
        sent(w, "onNativeBack()");
        js.setNativeBackBtnEnable("true");
        // A rightward swipe starting at x 100 leaves the screen open, while one starting at x 5,
        // at the left edge, closes it.
        swipe(w, 100, 400);
        assertFalse(p.activity.isFinishing());
        swipe(w, 5, 300);
        assertTrue(p.activity.isFinishing());
    }

    @Test
    public void tagStepsAndContainers() {
        push("a", "b");
        js.setWebTag("t");
        Page.idle();
        push("c", "d");
        // Tag t was set while b was current, so after c and d are added, going back to t lands on
        // b.
        assertEquals("b", backTo("t"));
        // An empty tag and an unknown tag both land on a here.
        assertEquals("a", backTo(""));
        push("e");
        assertEquals("a", backTo("unknown"));
        push("f");
        js.clearWebHistory();
        Page.idle();
        // Clearing history leaves nothing to go back to.
        assertFalse(w.canGoBack());
        ViewGroup box = find(R.id.webContainer);
        js.createOrShowContainer("tab", "https://x/tab", 50);
        Page.idle();
        MyWebView tab = p.webView();
        assertEquals("tab", tab.getWebTag());
        assertSame(tab, box.getChildAt(1));
        // The new container is the second child of the container layout and becomes current; its
        // bottom margin is 50 dp times the screen density, cast to int.
        assertEquals((int) (50 * app.getResources().getDisplayMetrics().density), ((ViewGroup.MarginLayoutParams) tab.getLayoutParams()).bottomMargin);
        js.getCurrentContainerTag();
        sent(tab, "getCurrentContainerTagCallback('tab')");
        // Switching to default brings w back as current, moves it into the second slot and tells
        // its page that it is shown again.
        js.createOrShowContainer("default", "f", 0);
        Page.idle();
        assertSame(w, p.webView());
        assertSame(w, box.getChildAt(1));
        sent(w, "onNativePageShowCallback()");
        js.createOrShowContainer("tab", "https://x/tab2", 50);
        Page.idle();
        // Reusing an existing tag loads the new url into the same WebView instead of creating
        // another.
        assertEquals("https://x/tab2", shadowOf(tab).getLastLoadedUrl());
        js.closeWindow();
        assertTrue(p.activity.isFinishing());
    }

    @Test
    public void refreshLoadingErrors() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.getSettings().getMixedContentMode());
        SwipeRefreshLayout refresh = find(R.id.swipeRefreshLayout);
        w.scrollTo(0, 500);
        w.scrollTo(0, 0);
        // Refresh is off by default, even with the page scrolled to the top.
        assertFalse(refresh.isEnabled());
        js.setNativeRefreshEnable("true");
        Page.idle();
        // Once the page enables it, refresh follows the scroll position: off away from the top and
        // on at the top.
        assertTrue(refresh.isEnabled());
        w.scrollTo(0, 500);
        assertFalse(refresh.isEnabled());
        w.scrollTo(0, 0);
        assertTrue(refresh.isEnabled());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals(1, sw.getReloadInvocations());
        View loading = find(R.id.fl_loading);
        var client = sw.getWebViewClient();
        client.onPageStarted(w, U, null);
        // The loading overlay appears only if the page is still loading after about 2 s: it is
        // hidden at 1.9 s and shown by 2.1 s.
        idleFor(1900);
        assertEquals(INVISIBLE, loading.getVisibility());
        idleFor(200);
        assertEquals(VISIBLE, loading.getVisibility());
        // Progress 100 hides the overlay again.
        sw.getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(INVISIBLE, loading.getVisibility());
        View error = find(R.id.ll_error_webpage);
        // An error for a subresource leaves the error view gone; only a main-frame error shows it.
        client.onReceivedError(w, req(U, false), ERR);
        assertEquals(GONE, error.getVisibility());
        client.onReceivedError(w, req(U, true), ERR);
        assertEquals(VISIBLE, error.getVisibility());
        // Tapping the error view hides it and reloads, which brings the reload count to 2.
        error.performClick();
        assertEquals(GONE, error.getVisibility());
        assertEquals(2, sw.getReloadInvocations());
    }

    @Test
    public void linksAndFileChooser() {
        // The default page, opened without native back, has no toolbar.
        assertEquals(GONE, find(R.id.toolbar).getVisibility());
        var client = sw.getWebViewClient();
        // A tel link is overridden and handed to an activity carrying the same data.
        assertTrue(client.shouldOverrideUrlLoading(w, req("tel:10086", true)));
        assertEquals("tel:10086", next().getDataString());
        // A pdf link opens PDFReaderActivity with the url as an extra.
        assertTrue(client.shouldOverrideUrlLoading(w, req("https://x/f.pdf", true)));
        Intent i = next();
        assertEquals(PDFReaderActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://x/f.pdf", i.getStringExtra("url"));
        assertFalse(client.shouldOverrideUrlLoading(w, req("https://x/page", true)));
        // openInNewWindow sets native back to true by default, and the string false turns it off.
        js.openInNewWindow("https://x/n");
        i = next();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("nativeback", false));
        js.openInNewWindow("https://x/n", "false");
        assertFalse(next().getBooleanExtra("nativeback", true));
        List<Uri[]> got = new ArrayList<>();
        Uri file = Uri.parse("content://f/1");
        var sa = shadowOf(p.activity);
        // Runs the chooser twice: an OK result passes the picked uri to the callback, and a
        // cancelled one passes null.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            sw.getWebChromeClient().onShowFileChooser(w, got::add, null);
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, result, new Intent().setData(file));
        }
        assertEquals(file, got.get(0)[0]);
        assertNull(got.get(1));
        // With activity checks on, starting an activity that nothing resolves fails, so the sms
        // link is still overridden but ends in a toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(w, req("sms:10086", true)));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        js.getAppVersion();
        sent(w, "getAppVersionCallback('1.0.0')");
        js.getAppChannel();
        sent(w, "getAppChannelCallback('huainan')");
        js.getUniqueId();
        String id = p.lastJs();
        // The id is 36 lowercase hex digits and dashes, the shape of a UUID.
        assertTrue(id.matches(".*\\('[0-9a-f-]{36}'\\)"));
        js.getDeviceInfo();
        String info = p.lastJs();
        // Cuts out the text between the callback's parentheses and parses it as JSON.
        assertEquals(Build.MODEL, new JSONObject(info.substring(info.indexOf('(') + 1, info.length() - 1)).getString("model"));
        js.getStatusBarHeight();
        // The height is a positive integer with no quotes.
        assertTrue(p.lastJs().matches(".*Callback\\([1-9]\\d*\\)"));
        var win = p.activity.getWindow();
        var decor = win.getDecorView();
        // Style 2 sets the light status bar flag; the test advances 100 ms before each check.
        js.setPageStyle(2);
        idleFor(100);
        assertNotEquals(0, decor.getSystemUiVisibility() & SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        js.setPageStyle(1);
        idleFor(100);
        // Style 1 leaves only the stable and fullscreen layout flags, which clears the light flag.
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
        js.setPageStyle(0);
        idleFor(100);
        // Style 0 gives a white status bar with the light flag set and the layout flags dropped.
        assertEquals(Color.WHITE, win.getStatusBarColor());
        assertEquals(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        js.storeCookie("token", "abc");
        // The cookie is read back from app.example even though the page is at host x.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").contains("token=abc"));
        open(false);
        js.getUniqueId();
        // A freshly opened page reports the same id, so the id stays fixed across pages.
        assertEquals(id, p.lastJs());
    }

    @Test
    public void policyVersionKept() {
        js.getPolicyVersion();
        // The policy version reads 0 before any version is set.
        sent(w, "getPolicyVersionCallback('0')");
        js.setPolicyVersion("3");
        // Dropping the singleton forces a new PolicyManager, so reading 3 shows the version
        // outlives the manager instance.
        ReflectionHelpers.setStaticField(PolicyManager.class, "instance", null);
        js.getPolicyVersion();
        sent(w, "getPolicyVersionCallback('3')");
    }

    void showDialog() {
        // Shows a popup at 80 percent of the screen width and 50 percent of its height, and keeps
        // the dialog and its WebView.
        js.showDialog("https://x/pop", 80, 50);
        dialog = (WebDialog) ShadowDialog.getLatestDialog();
        dw = dialog.findViewById(R.id.webView);
    }

    @Test
    public void popupBridgeAndStore() {
        showDialog();
        var m = app.getResources().getDisplayMetrics();
        var size = dialog.getWindow().getAttributes();
        // The percentages apply to screen pixels with integer division: a width of 1080 at 80
        // gives 864.
        assertEquals(m.widthPixels * 80 / 100, size.width);
        assertEquals(m.heightPixels * 50 / 100, size.height);
        assertEquals("https://x/pop", shadowOf(dw).getLastLoadedUrl());
        var d = (WebDialog.JsBridge) shadowOf(dw).getJavascriptInterface("NativeAPI");
        d.getAppVersion();
        sent(dw, "getAppVersionCallback('1.0.0')");
        d.getAppChannel();
        sent(dw, "getAppChannelCallback('huainan')");
        d.getUniqueId();
        js.getUniqueId();
        // The dialog and the page report the same unique id.
        assertEquals(p.lastJs(), Page.lastJs(dw));
        d.getPolicyVersion();
        sent(dw, "getPolicyVersionCallback('0')");
        d.setPolicyVersion("7");
        js.getPolicyVersion();
        // A policy version set from the dialog is read back through the page's bridge.
        sent(w, "getPolicyVersionCallback('7')");
        d.requestPermission("nfc,o'clock");
        // The dialog's bridge follows the same permission rules as the page's.
        sent(dw, "requestPermissionCallback(false,\"nfc,o'clock\")");
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        d.requestPermission("camera");
        sent(dw, "requestPermissionCallback(true,'')");
        d.openInNewWindow("https://x/n", "false");
        assertFalse(next().getBooleanExtra("nativeback", true));
        var error = dialog.findViewById(R.id.ll_error_webpage);
        shadowOf(dw).getWebViewClient().onReceivedError(dw, req("https://x/pop", true), ERR);
        // The dialog has its own error view, with the same show and retry behaviour as the page.
        assertEquals(VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(GONE, error.getVisibility());
        assertEquals(1, shadowOf(dw).getReloadInvocations());
        // With the first channel, its store is used whenever it is installed, whatever the phone's
        // brand. With guiyang, the store of the phone's brand is picked, matched regardless of
        // case, and the url inside the link is opened when that store is absent.
        upgrade("oppo", "OPPO", null);
        install("com.oppo.market");
        upgrade("oppo", "HUAWEI", "com.oppo.market");
        upgrade("guiyang", "HUAWEI", null);
        install("com.huawei.appmarket");
        upgrade("guiyang", "HUAWEI", "com.huawei.appmarket");
        upgrade("guiyang", "Oppo", "com.oppo.market");
        d.cancelDialog();
        Page.idle();
        // Either the dialog's bridge or the page's bridge closes the popup.
        assertFalse(dialog.isShowing());
        showDialog();
        js.cancelDialog();
        assertFalse(dialog.isShowing());
    }

    void upgrade(String channel, String brand, String store) {
        // Sets the CHANNEL meta-data and Build.BRAND before the next upgrade link is followed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", channel);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        // The upgradeapp link is overridden in each case; a store target gets a market details uri
        // for this package, and otherwise the url parameter is opened directly.
        assertTrue(shadowOf(dw).getWebViewClient().shouldOverrideUrlLoading(dw, req("upgradeapp://up?url=https://dl/app", true)));
        Intent i = next();
        assertEquals(store, i.getPackage());
        assertEquals(store == null ? "https://dl/app" : "market://details?id=" + app.getPackageName(), i.getDataString());
    }

    void install(String pkg) {
        var info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package, so the app finds that store installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
