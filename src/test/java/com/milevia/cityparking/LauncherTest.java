/*
 * A Robolectric test of the app's start. Building the launcher must start WebActivity. Once that
 * activity is set up and the main looper drained, it must have loaded the home URL into the first
 * child of its web container and added a NativeAPI JavaScript bridge.
 */
package com.milevia.cityparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.milevia.cityparking.activity.LauncherActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.huainan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: the launcher opens the home page. Also the README's start command, which prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensHomePage() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Takes the intent the launcher fired during setup and reuses it to build WebActivity, so
        // any extras the launcher set reach it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        WebActivity home = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        // Runs posted main-thread work, so a page load done through a post has happened before the
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webContainer)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://app.example/carowner/app/index.html", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("NativeAPI"));
        // AMapAndroidLoc is named in the printout only when that bridge is present; no assertion
        // requires it.
        System.out.println("Activity on screen: " + home.getClass().getName()
                + "\nURL loaded: " + shadow.getLastLoadedUrl()
                + "\nBridges added: NativeAPI=" + shadow.getJavascriptInterface("NativeAPI").getClass().getName()
                + (shadow.getJavascriptInterface("AMapAndroidLoc") == null ? "" : ", AMapAndroidLoc"));
    }
}
