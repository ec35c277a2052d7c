/*
 * Draws a white, shadowed speech-bubble background: a rounded rectangle with a 45-degree rotated
 * square sticking out below its bottom centre as a pointer. The draw order matters: the rectangle
 * and square are drawn with a shadow, then the rectangle is drawn again without one so it hides
 * the square's upper half and the shadow seam between them.
 */
package com.branetro.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import au.com.branetro.R;

public class LocationInfoWindowBackgroundDrawable extends Drawable {
    private final float roundedCornerSize;
    private final float shadowSize;
    private final float triangleSize;
    private final int shadowColor = Color.argb(72, 64, 64, 64);
    private final Paint foreground;

    public LocationInfoWindowBackgroundDrawable(final Resources res) {
        roundedCornerSize = res.getDimension(R.dimen.button_corner_radius);

        // Shadow and pointer sizes are 5 and 20 density-independent pixels, scaled by the screen
        // density.
        shadowSize = 5 * res.getDisplayMetrics().density;
        triangleSize = 20 * res.getDisplayMetrics().density;

        foreground = new Paint();
        foreground.setColor(Color.WHITE);
        foreground.setStyle(Paint.Style.FILL);
        foreground.setAntiAlias(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        RectF rect = new RectF(getBounds());

        rect.inset(shadowSize, shadowSize); // add margin
        // Half the pointer height is reserved below the rectangle, so the rotated square's lower
        // tip lands in that gap.
        rect.bottom -= triangleSize * 0.5f; // make space for the triangle

        foreground.setShadowLayer(shadowSize, 0f, 2f, shadowColor);
        canvas.drawRoundRect(rect, roundedCornerSize, roundedCornerSize, foreground);

        canvas.save();
        // At density 1 the square's centre sits (20+5)*0.5*1.414 ≈ 17.7 px above the bottom; its
        // half-diagonal is about 14.1 px, so the tip ends about 3.5 px above the bottom edge,
        // leaving room for the shadow.
        canvas.translate(0.5f * (getBounds().right - getBounds().left), getBounds().bottom - (triangleSize + shadowSize) * 0.5f * 1.4142135f);
        canvas.rotate(45f);
        canvas.drawRect(-triangleSize * 0.5f, -triangleSize * 0.5f, triangleSize * 0.5f, triangleSize * 0.5f, foreground);
        canvas.restore();

        // A zero radius removes the shadow layer, so this second rectangle covers the square's top
        // half cleanly.
        foreground.setShadowLayer(0f, 0f, 0f, Color.WHITE);
        canvas.drawRoundRect(rect, roundedCornerSize, roundedCornerSize, foreground);
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) { }

    @Override
    public int getOpacity() {
        // Reported as translucent because the shadow and the corners outside the rounded rectangle
        // are partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
