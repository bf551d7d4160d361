/*
 * Hosts a web page fragment for the URL in the launching intent and relays events between the page
 * and the native screen. initData relies on the toolbar found by initViews: it closes the screen
 * on an empty URL, or else sets up the toolbar and adds a BaseWebFragment carrying the URL and the
 * "nativeback" flag. Pay-result and mini-program broadcasts received while the screen lives are
 * forwarded to that fragment. Back presses from the key or the toolbar's up arrow go to the
 * fragment, and onBack from the PageCallback interface finishes the screen.
 */
package com.milevia.cityparking.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.milevia.cityparking.huainan.R;
import com.milevia.lib.scannner.BaseActivity;

import com.milevia.cityparking.fragment.BaseWebFragment;

import bridge.PageCallback;

public class WebActivity extends BaseActivity implements PageCallback {

    private TextView titleView;
    private BaseWebFragment webFragment;
    /**
     * Registered in bindListeners and unregistered in onDestroy. A pay result passes the errCode
     * and description extras to the page, while the mini-program action reloads the current page.
     */
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("ACTION_WX_PAY_RESULT")) {
                    String errCode = intent.getStringExtra("errCode");
                    String errMsg = intent.getStringExtra("description");
                    webFragment.sendPayResult(errCode, errMsg);
                } else if (intent.getAction().equals("ACTION_WX_MINIPROGRAM")) {
                    webFragment.reloadCurrentPage();
                }
            }
        }
    };
    private Toolbar toolbar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void bindListeners() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WX_PAY_RESULT");
        filter.addAction("ACTION_WX_MINIPROGRAM");
        // Registered as not exported, so broadcasts from other apps do not reach the receiver.
        ContextCompat.registerReceiver(this, payReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        String url = "";
        Intent intent = getIntent();
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        // Native back is on by default when the extra is absent.
        boolean nativeBack = true;
        if (intent.hasExtra("nativeback")) {
            nativeBack = intent.getBooleanExtra("nativeback", true);
        }
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            // With native back, the toolbar becomes the action bar and shows only the back arrow
            // as its up button, with the system title hidden; otherwise the toolbar is hidden.
            if (nativeBack) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_back_black);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
            // The fragment gets the URL and the native-back flag through its arguments; replace
            // swaps out any fragment already in the container.
            webFragment = new BaseWebFragment();
            Bundle fragArgs = new Bundle();
            fragArgs.putString("url", url);
            fragArgs.putBoolean("nativeback", nativeBack);
            webFragment.setArguments(fragArgs);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, webFragment);
            transaction.commit();
        }
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.tv_title);
        toolbar = findViewById(R.id.toolbar);
    }


    @Override
    public void setTitle(String title) {
        // Empty titles from the page are ignored, so the last title shown stays.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back action goes to the page instead of finishing here; without a fragment the press
        // does nothing.
        if (webFragment != null) {
            webFragment.onNativeBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(payReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow takes the same route as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
