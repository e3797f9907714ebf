/*
 * Wraps one stage ImageView whose drawable name is prefix + variant + suffix, positioned by
 * gravity plus a signed margin pair.
 */
package net.cyterix.dressup;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * This class represents sprite image to overlap on other sprites to make the artwork workspace.
 */

public class Sprite {

    ImageView image;
    String prefix;
    String suffix;

    public Sprite(Context context, String prefix, String suffix, int gravity, int x, int y) {
        this.prefix = prefix;
        this.suffix = suffix;

        image = new ImageView(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                gravity);

        // Positive x or y sets the left or top margin; zero or negative sets the right or bottom
        // margin to its magnitude, so y = -129 gives bottomMargin 129.
        if (x > 0)
            layoutParams.leftMargin = x;
        else
            layoutParams.rightMargin = -x;

        if (y > 0)
            layoutParams.topMargin = y;
        else
            layoutParams.bottomMargin = -y;

        image.setLayoutParams(layoutParams);
    }

    public ImageView getImage() {
        return image;
    }

    public void setVariant(String variant) {
        // null hides the view and clears its image; any other string shows prefix + variant +
        // suffix, so "" gives prefix + suffix.
        boolean hide = (variant == null);

        image.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        image.setImageResource(hide ? 0 :
                        image.getContext().getResources().getIdentifier(prefix + variant + suffix,
                                "drawable", image.getContext().getPackageName()));
    }
}
