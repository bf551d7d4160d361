package com.milevia.cityparking.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that carries a tag and reports scrolls and horizontal swipes: a swipe to the left, and
 * a swipe to the right that starts at the left edge (the back gesture).
 */
public class MyWebView extends WebView {
    private String webTag;
    private ScrollListener scrollListener;
    private float downX, downY;

    public interface ScrollListener {
        void onSlideToLeft();

        void onBackGesture();

        void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getWebTag() {
        return webTag;
    }

    public void setWebTag(String webTag) {
        this.webTag = webTag;
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && scrollListener != null) {
            // a swipe is mostly horizontal and longer than two edge widths (24dp each)
            float edge = 24 * getResources().getDisplayMetrics().density;
            float dx = event.getX() - downX;
            if (Math.abs(dx) > 2 * edge && Math.abs(dx) > 2 * Math.abs(event.getY() - downY)) {
                if (dx < 0) {
                    scrollListener.onSlideToLeft();
                } else if (downX < edge) {
                    scrollListener.onBackGesture();
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
