/*
 * Paints a scrim drawable over the strips of a RelativeLayout that the system window insets cover,
 * leaving child layout unchanged. At construction the drawable is read from the frame layout's
 * styleable set; fitSystemWindows later stores a copy of the insets and schedules a redraw. draw
 * paints the children, then the four inset strips above them. No scrim appears until both a
 * drawable and insets are present.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * ScrimInsetsRelativeLayout is a layout that draws a "scrim" drawable
 * over the system window insets it receives.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // Index 0 is the first attribute of that styleable array; it stays null when unset, and
        // draw then skips the scrim.
        scrimDrawable = a.getDrawable(0);

        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay on the view's edges while content
            // scrolls; restoreToCount reverts it.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: for a 1080 by 1920 view with top inset 63 and bottom 126, the strips cover
            // 0..63 and 1794..1920; the side strips cover only 63..1794, so corners are not
            // painted twice, and a zero side inset yields an empty strip.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0,insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting this view as the callback lets the drawable ask for redraws; detaching removes
        // it.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores a callback for insets.
     * @param insetsCallback the callback to store
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback that can be registered for insets.
     */
    public interface OnInsetsCallback {
    }
}
