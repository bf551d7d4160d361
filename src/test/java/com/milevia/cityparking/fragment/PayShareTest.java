/*
 * Checks the WeChat and Alipay paths of the bridge: the requests the app hands to WeChat's SDK,
 * and how answers coming back through the wxapi entry activities reach the page as JavaScript
 * callbacks. WxSpy shadows the SDK's send method, so every outgoing request lands in the static
 * sent list instead of reaching WeChat. setUp empties that list and opens a fresh page before each
 * test. fromWx builds an entry activity from an intent shaped like WeChat's reply. await polls
 * with real sleeps for work that finishes off the main thread, such as the thumbnail download and
 * the Alipay call.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.milevia.cityparking.huainan.wxapi.WXEntryActivity;
import com.milevia.cityparking.huainan.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayShareTest.WxSpy.class)
public class PayShareTest {
    /**
     * Static because the shadow instance has no link to the test object; it is cleared in setUp,
     * so indexes start at 0 in each test.
     */
    static final List<BaseReq> sent = new ArrayList<>();
    Page page;

    /** Records each request the app hands WeChat's SDK on the UI thread; no WeChat here, so false. */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
    public static class WxSpy {
        @Implementation
        public boolean sendReq(BaseReq req) {
            // Fails the test if a request is sent from a background thread, which also covers
            // share, where the request follows a thumbnail download.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            sent.add(req);
            return false;
        }
    }

    @Before
    public void setUp() {
        sent.clear();
        page = Page.open("https://app.example/a.html", false);
    }

    // WeChat's answer as its app sends it: the response's bundle plus the SDK's token and checksum
    private Activity fromWx(Class<? extends Activity> entry, BaseResp resp, String pkg) {
        Bundle b = new Bundle();
        // Writes the response's fields into the bundle in the form the SDK reads back.
        resp.toBundle(b);
        Intent i = new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(null, 1, pkg));
        // Only create() is driven, and the idle lets any JavaScript the entry activity posts reach
        // the page.
        Activity a = Robolectric.buildActivity(entry, i).create().get();
        Page.idle();
        return a;
    }

    private String await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling each round so posted callbacks run;
        // it returns the last JavaScript whether or not done ever held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Page.idle();
        }
        return page.lastJs();
    }

    @Test
    public void loginAnswerReachesThePage() {
        page.bridge().getOpenId("wxapp");
        // getOpenId sends one auth request with the userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C1";
        assertTrue(fromWx(WXEntryActivity.class, resp, "com.tencent.mm").isFinishing());
        // The callback carries errCode and code as JSON; errCode was never set, so it is the int
        // default 0.
        assertEquals("javascript:getOpenIdCallBack({\"errCode\":0,\"code\":\"C1\"})", page.lastJs());
    }

    @Test
    public void forgedAnswerIsDroppedAndItsScreenCloses() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C2";
        assertTrue(fromWx(WXEntryActivity.class, resp, "x").isFinishing());
        // No callback reaches the page, yet the entry screen still finishes itself.
        assertNull(page.lastJs());
    }

    @Test
    public void miniProgramReturnReloadsThePage() {
        page.bridge().launchWXMiniProgram("wxapp", "gh_1", "pages/a", 5);
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.get(0);
        // The last argument 5 does not pass through as it is: the request goes out with
        // miniprogramType 2.
        assertEquals("gh_1 pages/a 2", req.userName + " " + req.path + " " + req.miniprogramType);
        int reloads = shadowOf(page.webView()).getReloadInvocations();
        fromWx(WXEntryActivity.class, new WXLaunchMiniProgram.Resp(), "com.tencent.mm");
        // A mini-program response, even an empty one, reloads the current WebView once.
        assertEquals(reloads + 1, shadowOf(page.webView()).getReloadInvocations());
    }

    @Test
    public void wxPayAnswerReachesThePage() {
        page.bridge().payByWx("wxapp", "p1", "prepay1", "n", "1", "s");
        PayReq req = (PayReq) sent.get(0);
        // The package value is Sign=WXPay although no argument carried it, and prepayId is the
        // third argument.
        assertEquals("Sign=WXPay prepay1", req.packageValue + " " + req.prepayId);
        PayResp resp = new PayResp();
        resp.errCode = -2;
        fromWx(WXPayEntryActivity.class, resp, "com.tencent.mm");
        // For -2 the page gets a fixed message, while for -1 the response's errStr is passed
        // through; both the code and the message are quoted strings.
        assertEquals("javascript:payResult('-2','用户取消')", page.lastJs());
        resp.errCode = -1;
        resp.errStr = "余额不足";
        fromWx(WXPayEntryActivity.class, resp, "com.tencent.mm");
        assertEquals("javascript:payResult('-1','余额不足')", page.lastJs());
    }

    @Test
    public void shareSendsServedThumbToChatOrLogoToTimeline() throws Exception {
        MockWebServer server = new MockWebServer();
        // Serves the five bytes of thumb as the image; the app passes them on unchanged as
        // thumbData.
        server.enqueue(new MockResponse().setBody("thumb"));
        server.start();
        page.bridge().share("0", "t", "d", server.url("/t.png").toString(), "https://app.example/s", "wxapp");
        assertEquals("/t.png", server.takeRequest().getPath());
        // The download runs off the main thread, so the test waits until the request has been
        // sent.
        await(() -> !sent.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("thumb", new String(req.message.thumbData));
        server.shutdown();
        // Scene 1 with an empty image url sends to the timeline, and the request is already in
        // sent without waiting.
        page.bridge().share("1", "t", "d", "", "https://app.example/s", "wxapp");
        req = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        byte[] png = req.message.thumbData;
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Bytes 1 to 3 of every PNG file spell PNG, so this checks the format and the 150 by 150
        // pixel size together.
        assertEquals("PNG 150x150", new String(png, 1, 3) + " " + b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void aliPayAnswersWithTheCodesMapping() throws Exception {
        // no Alipay app here: the order fails (4000); another within 3 s is a repeat (5000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        // The first order is answered with 4000 once the call completes off the main thread.
        page.bridge().payByAli("order=1");
        assertEquals("javascript:payResult('4000','支付失败')", await(() -> page.lastJs() != null));
        page.bridge().payByAli("order=1");
        // Waits for 5000 in particular, because lastJs already holds the 4000 answer.
        assertEquals("javascript:payResult('5000','重复请求')", await(() -> page.lastJs().contains("5000")));
        // Puts a marker into the WebView so any later callback would replace it.
        page.webView().evaluateJavascript("mark", null);
        page.bridge().payByAli("");
        Thread.sleep(300);
        // An empty order sends nothing back within 300 ms.
        assertEquals("mark", page.lastJs());
    }
}
