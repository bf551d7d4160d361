package com.milevia.cityparking.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Start of the app: opens the home page in WebActivity, toolbar hidden (the page has its own
 * back button), and closes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "https://app.example/carowner/app/index.html");
        intent.putExtra("nativeback", false);
        startActivity(intent);
        finish();
    }
}
