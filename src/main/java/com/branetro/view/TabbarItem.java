/*
 * Radio button used as a tab-bar item that paints its own content instead of the default radio
 * drawing. It draws the top compound drawable as a centred square icon, an optional red badge with
 * a count at the icon's top-right corner, and the label centred near the bottom in the current
 * text colour. setBadgeNumber stores the count and triggers a redraw.
 */
package com.branetro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import au.com.branetro.R;

public class TabbarItem extends AppCompatRadioButton {

    private final Paint textPaint = new Paint();
    private final Paint badgePaint = new Paint();
    private final Paint badgeTextPaint = new Paint();
    /**
     * Zero or less hides the badge; counts above 99 are shown as "99+".
     */
    private int badgeNumber = 0;
    /**
     * Reused for each draw's text measurement.
     */
    private final Rect bounds = new Rect();

    public TabbarItem(Context context) {
        super(context);
        init(context);
    }

    public TabbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabbarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // The label is always 11dp, whatever text size the view itself has.
        textPaint.setTextSize(dpToPx(11));

        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setAntiAlias(true);
        badgePaint.setColor(ContextCompat.getColor(context, R.color.red_1));

        badgeTextPaint.setStyle(Paint.Style.FILL);
        badgeTextPaint.setAntiAlias(true);
        badgeTextPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        final int textColour = getCurrentTextColor();

        final int drawPadding = dpToPx(20);
        final int iconPadding = dpToPx(2);
        // Example at scale 2 with a 100x80 view: padding is 40 and 4, so iconSize = 80-4-40 = 36,
        // X runs 32..68 and Y runs 4..40.
        final int iconSize  = Math.min(width, height) - iconPadding - drawPadding;

        final int iconStartX = (int)((width - iconSize)/2f);
        final int iconEndX = iconStartX + iconSize;

        final int iconStartY = iconPadding;
        final int iconEndY = iconStartY + iconSize;

        // Index 1 of the compound drawables is the top drawable.
        final Drawable mIconDrawable = getCompoundDrawables().length > 2 ? getCompoundDrawables()[1] : null;

        if(mIconDrawable != null) {
            mIconDrawable.setBounds(iconStartX, iconStartY, iconEndX, iconEndY);
            mIconDrawable.draw(canvas);
        }

        if(badgeNumber > 0) {
            final float badgeSizeRatio = 0.3f;
            // Continuing the example: 36*0.3 gives 10, so the centre is (68+5, 4+10) = (73, 14).
            // drawCircle takes a radius, so the badge is 20 px across.
            final int badgeSize = (int)(iconSize*badgeSizeRatio);

            float badgeStartX = iconEndX;
            float badgeStartY = iconStartY;

            float centreX = badgeStartX + (badgeSize/2);
            float centreY = badgeStartY + (badgeSize);

            canvas.drawCircle(centreX, centreY, badgeSize, badgePaint);

            final String text = badgeNumber > 99 ? "99+" : Integer.toString(badgeNumber);

            badgeTextPaint.setTextSize(getBadgeTextSize());
            badgeTextPaint.getTextBounds(text, 0, text.length(), bounds);

            // getTextBounds returns top as a negative ascent, hence the abs calls. dpToPx(-1)/2 is
            // integer division: at scale 2 it shifts the text 1 px left and up, and at scale 1 it
            // shifts by 0.
            int textWidth = bounds.right;
            int textHeight = bounds.top;

            float textX = centreX - (Math.abs(textWidth) / 2f) + (dpToPx(-1) / 2);
            float textY = centreY + (Math.abs(textHeight) / 2f) + (dpToPx(-1) / 2);

            canvas.drawText(text, textX, textY, badgeTextPaint);
        }

        final float labelWidth = textPaint.measureText(getText().toString());
        final float labelStartX = (width - labelWidth)/2f;
        // The label's baseline sits 8dp above the bottom edge.
        final float labelStartY = height - dpToPx(8);

        textPaint.setColor(textColour);
        canvas.drawText(getText().toString(), labelStartX, labelStartY, textPaint);
    }

    private int getBadgeTextSize() {
        // Longer badge strings get smaller text: 9dp for one digit, 8dp for two digits, 7dp for
        // "99+".
        if(badgeNumber > 99) {
            return dpToPx(7);
        }
        if(badgeNumber > 9) {
            return dpToPx(8);
        } else {
            return dpToPx(9);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only delegates to the radio button's own handling.
        return super.onTouchEvent(event);
    }

    private int dpToPx(int dp) {
        // Uses the system display metrics rather than the context's resources and truncates the
        // result, e.g. densityDpi 480 gives scale 3, so 11dp becomes 33 px.
        final float scale = Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dp * scale); // converts dps to pixels
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        // Redraws so onDraw picks up the new badge.
        invalidate();
    }
}
