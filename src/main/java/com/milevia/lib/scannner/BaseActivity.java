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
        Toolbar localToolbar = findViewById(R.id.base_toolbar);
        if (localToolbar == null)
            return;
        titleView = findViewById(R.id.tv_title);
        localToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(localToolbar);
        ActionBar localActionBar = getSupportActionBar();
        localActionBar.setDisplayShowTitleEnabled(false);
        localActionBar.setDisplayShowHomeEnabled(false);
        localActionBar.setDisplayHomeAsUpEnabled(true);
        localActionBar.setHomeButtonEnabled(true);
    }

    public abstract int getLayoutId();

    public abstract void bindListeners();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initViews();

    public void setToolbarTitle(String paramString) {
        titleView.setText(paramString);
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
