package com.milevia.lib.scannner;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 功能: 基础界面
 */
public abstract class BaseActivity extends AppCompatActivity {
    private TextView titleView;

    /**
     * Does nothing when the layout has no base_toolbar. titleView then stays null, so
     * setToolbarTitle only works with that toolbar present.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.base_toolbar);
        if (toolbar == null)
            return;
        titleView = findViewById(R.id.tv_title);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    public abstract int getLayoutId();

    public abstract void bindListeners();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initViews();

    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The order matters. Views exist only after setContentView, listeners use the fields from
     * initViews, and initData fills the views last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupToolbar();
        initViews();
        bindListeners();
        initData(savedInstanceState);
    }
}
