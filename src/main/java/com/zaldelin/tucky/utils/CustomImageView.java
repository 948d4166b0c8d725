/*
 * Image view that limits all drawing to its bounds with only the top-right and bottom-right
 * corners rounded. Before the image is drawn, the clipped area is filled with white. radiusDp is
 * static, so a change affects every instance on its next draw.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {

    public static int radiusDp = 120;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels against the 160 dpi baseline; at 480 dpi the multiplier is 3.0, so
        // 120 dp becomes 360 px.
        float multiplier = dm.densityDpi/160f;
        float px = radiusDp * multiplier;

        Path path = getPath(px,false, true, true, false);
        canvas.clipPath(path);
        // The white fill lies under the image, so transparent image areas show white inside the
        // clip.
        canvas.drawColor(Color.WHITE);

        super.onDraw(canvas);
    }

    private Path getPath(float radius, boolean topLeft, boolean topRight,
                         boolean bottomRight, boolean bottomLeft) {
        Path path = new Path();

        // Holds one x,y radius pair per corner, in the order top-left, top-right, bottom-right,
        // bottom-left. Entries left at 0 give square corners.
        float[] radii = new float[8];
        if (topLeft) {
            radii[0] = radius;
            radii[1] = radius;
        }
        if (topRight) {
            radii[2] = radius;
            radii[3] = radius;
        }
        if (bottomRight) {
            radii[4] = radius;
            radii[5] = radius;
        }
        if (bottomLeft) {
            radii[6] = radius;
            radii[7] = radius;
        }
        // Uses the current size; before layout, width and height are 0 and the path is empty.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);

        return path;
    }
}
