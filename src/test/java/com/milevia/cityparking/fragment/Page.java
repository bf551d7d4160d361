package com.milevia.cityparking.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.huainan.R;
import com.milevia.cityparking.widget.MyWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: opens the web screen as the app does and plays the page through its bridge. */
public class Page {
    public final ActivityController<WebActivity> controller;
    public final WebActivity activity;
    public final BaseWebFragment fragment;

    private Page(ActivityController<WebActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        idle();
        fragment = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static Page open(String url, boolean nativeBack) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("nativeback", nativeBack);
        return new Page(Robolectric.buildActivity(WebActivity.class, intent).setup());
    }

    /** The WebView the fragment currently talks to. */
    public MyWebView webView() {
        return fragment.currentWebView;
    }

    /** The object the app added to the current WebView as NativeAPI. */
    public BaseWebFragment.JSInterface bridge() {
        return (BaseWebFragment.JSInterface) shadowOf(webView()).getJavascriptInterface("NativeAPI");
    }

    /** The last JavaScript the app sent to a WebView (the current one by default). */
    public String lastJs() {
        return lastJs(webView());
    }

    public static String lastJs(WebView webView) {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
