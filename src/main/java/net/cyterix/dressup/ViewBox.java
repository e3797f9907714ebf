/*
 * Scales each child uniformly to fit this view's measured box, keeping its aspect ratio, by
 * setting scaleX and scaleY rather than changing its size. Children keep their own measured size,
 * so drawing them directly stays at that size while the display is scaled.
 */
package net.cyterix.dressup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewBox extends FrameLayout {

    public ViewBox(Context context) {
        super(context);
    }

    public ViewBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewBox(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float ratio;
        View child;

        // scale children to fit
        for(int i = getChildCount()-1; i >= 0; i--) {
            child = getChildAt(i);
            // A child with no measured size has nothing to fit, and dividing by it gives no scale.
            if (child.getMeasuredWidth() == 0 || child.getMeasuredHeight() == 0)
                continue;
            // The smaller ratio makes the whole child fit: a 900 × 1370 child in a 600 × 700 box
            // gets min(0.667, 0.511) = 0.511.
            ratio = Math.min(MeasureSpec.getSize(widthMeasureSpec) / (float) child.getMeasuredWidth(),
                             MeasureSpec.getSize(heightMeasureSpec) / (float) child.getMeasuredHeight());
            child.setScaleX(ratio);
            child.setScaleY(ratio);
        }
    }
}
