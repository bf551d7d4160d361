/*
 * Nothing is drawn until setCameraManager has been called and the camera is open, because
 * getFramingRect returns null before that. drawViewfinder only requests a redraw through
 * invalidate.
 */
package com.milevia.lib.scannner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

/**
 * Lies over the camera preview and darkens everything outside the framing rectangle, which gets
 * a thin light border.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null)
            return;
        Rect frame = cameraManager.getFramingRect();
        if (frame == null)
            return;
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // Translucent black, so the preview stays visible behind the shade.
        paint.setColor(0x60000000);
        // There are four bands: the top and bottom ones span the full width, and the side ones run
        // only from frame.top to frame.bottom, so no area is shaded twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(getResources().getColor(R.color.light_blue));
        // The 2px stroke is centred on the frame's edges, so it overlaps the shaded bands
        // slightly.
        canvas.drawRect(frame, paint);
    }
}
