/*
 * Draws its children into a full-size offscreen bitmap, applies a cached corner mask to that
 * bitmap with a CLEAR transfer mode, then copies the result onto the real canvas. The mask is
 * sized to the canvas and built from cornerRadius, so init must set the radius before the first
 * draw.
 */
package com.solvevia.vietidsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class RoundedCornerLayout extends RelativeLayout {
    public Paint maskPaint;
    public Paint clearPaint;
    public Bitmap mask;
    public float cornerRadius;

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * The radius is 10 dp converted to pixels with the screen density, so a density of 3.0 gives
     * 30 px; defStyle does not affect the result.
     */
    public final void init(Context context, AttributeSet attrs, int defStyle) {
        // Default corner radius
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10, // Default radius in dp
            context.getResources().getDisplayMetrics());

        // Setup paints
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // ViewGroups skip their own drawing by default, which would bypass the draw override
        // below.
        setWillNotDraw(false);
    }

    /**
     * A new ARGB_8888 bitmap and canvas are allocated on every frame, at the size of the target
     * canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Create a temporary bitmap to draw children
        Bitmap offscreenBitmap = Bitmap.createBitmap(
            canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        // Draw children to bitmap
        super.draw(offscreenCanvas);

        // Create mask if needed, and again when the size changes
        if (mask == null || mask.getWidth() != canvas.getWidth() || mask.getHeight() != canvas.getHeight()) {
            mask = createMask(canvas.getWidth(), canvas.getHeight());
        }

        // Clear the corners using the mask
        offscreenCanvas.drawBitmap(mask, 0, 0, clearPaint);

        // Draw the bitmap to view canvas
        canvas.drawBitmap(offscreenBitmap, 0, 0, maskPaint);
    }

    public final Bitmap createMask(int width, int height) {
        // ALPHA_8 keeps only coverage: the white fill makes every pixel opaque, and the CLEAR
        // round rect then zeroes the inside, so only the four corner areas outside the rounded
        // shape stay opaque.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        // Draw white background
        canvas.drawRect(0, 0, width, height, paint);

        // Draw transparent rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return mask;
    }
}
