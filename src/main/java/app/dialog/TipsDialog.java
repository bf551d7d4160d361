/*
 * A confirm/cancel dialog whose window is transparent and as wide as the screen minus
 * CommonUtils.dp2px(context, 80). Each button first calls the matching TipsListener method, if a
 * listener is set, and then cancels the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.milevia.cityparking.huainan.R;

import helper.CommonUtils;

public class TipsDialog extends Dialog {

    /**
     * Read when a button is clicked, not when the dialog is built, so setting it after show()
     * still takes effect. Null is allowed: the buttons then only close the dialog.
     */
    private TipsListener listener;

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    public interface TipsListener {
        void onCancel();
        void onConfirm();
    }

    public TipsDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_tips);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The width is set after setContentView, on the window's current attributes. For example,
        // a 1080 px wide screen where dp2px returns 220 gives a 860 px dialog.
        params.width = metrics.widthPixels - CommonUtils.dp2px(getContext(), 80);
        window.setAttributes(params);
        findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClick);
        findViewById(R.id.tv_confirm).setOnClickListener(this::onConfirmClick);
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        // Runs after the listener returns, so the listener sees the dialog still open. Both
        // buttons close the dialog whether or not a listener exists.
        cancel();
    }

    private void onConfirmClick(View view) {
        if (listener != null) {
            listener.onConfirm();
        }
        cancel();
    }
}
