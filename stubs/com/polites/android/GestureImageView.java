// Stand-in for the GestureImageView library (not rebuilt here), a small working replacement: an
// ImageView that fits its picture in the view and lets the user pinch-zoom it (between the minimum and
// maximum scale the app sets) and drag it while zoomed. The app's own touch listener still gets every
// touch, after the view has handled it.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    private float minScale = 1f;
    private float maxScale = 5f;
    /** Zoom relative to the picture fitted in the view (1 = fitted). */
    private float scale = 1f;
    /** Offset of the picture's centre from the view's centre, in pixels. */
    private float panX, panY;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;
    private View.OnTouchListener appTouchListener;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                applyMatrix();
                return true;
            }
        });
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                if (appTouchListener != null) {
                    appTouchListener.onTouch(v, event);
                }
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /** True while the picture is shown larger than fitted. */
    public boolean isZoomed() {
        return scale > 1f;
    }

    /** The app's listener is called after the view's own zoom and drag handling. */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        appTouchListener = listener;
    }

    /** A new picture starts fitted and centred. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        panX = 0;
        panY = 0;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private void handleTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && isZoomed()) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
    }

    /** Fits the picture in the view, zooms it by scale about the centre and shifts it by the (bounded) pan. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float s = Math.min(getWidth() / dw, getHeight() / dh) * scale;
        // The picture may only be dragged as far as its edges.
        float maxPanX = Math.max(0, (dw * s - getWidth()) / 2);
        float maxPanY = Math.max(0, (dh * s - getHeight()) / 2);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postTranslate((getWidth() - dw * s) / 2 + panX, (getHeight() - dh * s) / 2 + panY);
        setImageMatrix(m);
    }
}
