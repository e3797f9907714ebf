/*
 * Shows five recycled ImageViews as a wrapping horizontal carousel of clothing options for one
 * ClothingItem, centred on a fractional scroll position. Drags, taps and clicks all go through
 * setIndex, which wraps the position to -2.5..2.5. When the nearest whole slot changes, it moves
 * selectedIndex and the item's own index by the same step and reloads the images entering at the
 * edge. animateLayout then places, scales and fades each view by its distance from that position,
 * either at once or over 300 ms. bind must run before the first measure, because layout reads
 * categoryItem and all five views.
 */
package net.cyterix.dressup;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import net.cyterix.Princesses.R;

/**
 * Holds a group of ImageViews that display the outfit options for the selected category.
 */
public class CarouselView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Fractional scroll position in slot units, kept within -2.5..2.5 by setIndex.
     */
    private float animateIndex;
    private ClothingItem categoryItem;
    /**
     * Set on ACTION_DOWN and cleared by setIndex once a drag crosses a whole slot, so a release
     * counts as a tap only if the selected slot never changed.
     */
    private boolean pressed;

    final int itemCount = 5;
    ArrayList<ImageView> itemViews = new ArrayList<ImageView>();
    float lastTouchX;
    float iconSize = 150;
    float spacing = 15;
    float edgeOffset = -150;
    /**
     * Slot of the centre view; itemViews is a ring, so the view k places from the centre is at
     * mod(selectedIndex + k, itemCount).
     */
    int selectedIndex = 0;

    public CarouselView(Context context) {
        super(context);
        animateIndex = 0;
        lastTouchX = 0;
        pressed = false;
    }

    private void animateLayout (boolean animate) {

        AnimatorSet s = new AnimatorSet();

        for (int i = 0; i < itemCount; i++) {

            // Signed distance from the centre, e.g. view 4 with animateIndex 0 gives wrapOffset(4)
            // = -1, one slot to the left.
            float position = wrapOffset(i - animateIndex);
            float size = iconSize;
            float alpha = 0.5f;
            float offset = position * iconSize;
            if (position > 0) {
                // When the item is on, views within one slot grow and brighten toward the centre
                // and all others are pushed out by spacing; with defaults, position 0.5 gives
                // offset 82.5, size 165 and alpha 0.75.
                if (categoryItem.isOn()) {
                    if (position < 1) {
                        offset += position * spacing;
                        size += 2 * (1 - position) * spacing;
                        alpha = 1f - (position / 2);
                    } else {
                        offset += spacing;
                    }
                }

                // Past two slots the view is pulled inward and shrunk; with edgeOffset =
                // -iconSize, position 2.5 gives size 150 - 150 = 0, so a view is invisible when it
                // wraps to the other side.
                if (position > 2) {
                    offset += (position - 2) * edgeOffset;
                    size += 2 * (position - 2) * edgeOffset;
                }
            } else {

                if (categoryItem.isOn()) {
                    if (position > -1) {
                        offset += position * spacing;
                        size += 2 * (1 + position) * spacing;
                        alpha = 1f + (position / 2);
                    } else {
                        offset -= spacing;
                    }
                }

                // Mirror of the right edge: position -2.5 gives offset -315 and size 0 with
                // defaults.
                if (position < -2) {
                    offset += (2 + position) * edgeOffset;
                    size -= 2 * (position + 2) * edgeOffset;
                }
            }

            float scale = size / iconSize;
            View view = itemViews.get(i);
            // Only the border background fades; the image drawable keeps its own opacity.
            view.getBackground().setAlpha((int) (alpha * 255f));

            if (animate) {
                s.play(ObjectAnimator.ofFloat(view, "TranslationX", view.getTranslationX(), offset));
                float startScale = view.getScaleX();
                // Scale animators are added only when the scale changes, while translation is
                // animated every time.
                if (startScale != scale) {
                    s.play(ObjectAnimator.ofFloat(view, "ScaleX", startScale, scale));
                    s.play(ObjectAnimator.ofFloat(view, "ScaleY", view.getScaleY(), scale));
                }
            } else {
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setTranslationX(offset);
            }
        }

        s.setInterpolator(new DecelerateInterpolator());
        s.setDuration(300);
        s.start();
    }

    // wrap to range -2.5 <= n <= 2.5
    float wrapOffset(float n) {
        // Shifts by whole turns of itemCount, so 3 becomes -2 and -3.5 becomes 1.5; 2.5 and -2.5
        // are left as they are.
        while (n < -2.5f )
            n += itemCount;
        while (n > 2.5f)
            n -= itemCount;
        return n;
    }

    int mod (int number, int modulus) {
        // Non-negative remainder, unlike %: mod(-1, 5) is 4.
        return ((number % modulus) + modulus) % modulus;
    }

    void refreshLayout() {
        animateLayout(false);
    }

    /**
     * Called by setIndex after selectedIndex has already moved by i. It reloads the |i| views now
     * nearest the edge on the scroll side (offset 2, then 1, and so on) and parks them collapsed
     * just past that edge so the next layout grows them in; with defaults and the item on, i = -1
     * reloads offset -2 at translation -390.
     */
    void scrollBy (int i) {
        categoryItem.setIndex(categoryItem.getIndex() + i);
        int dir = (i > 0 ? 1 : -1);
        float translate = dir * ((categoryItem.isOn() ? spacing : 0) + iconSize * 2.5f);
        for (int j = 0; j < dir * i; j++) {
            View view = loadItem((2-j) * dir);
            view.setScaleX(0);
            view.setScaleY(0);
            view.setTranslationX(translate);
        }
    }

    /**
     * The carousel also listens to its own touches, so drags in the gaps between views still
     * scroll.
     */
    public void bind(ClothingItem item) {
        this.categoryItem = item;
        itemViews.clear();
        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(R.drawable.border);
            // Children share onTouch with the carousel; it consumes their events, so taps are
            // handled in ACTION_UP.
            imageView.setOnTouchListener(this);
            imageView.setOnClickListener(this);

            itemViews.add(imageView);
            addView(imageView);
        }

        updateItemSizes();
        setOnTouchListener(this);
        loadVisibleItems();
    }

    View loadItem(int offset) {
        // The image comes from a drawable looked up by the name the item gives for this offset;
        // getIdentifier yields 0 when no drawable has that name.
        ImageView imageView = itemViews.get(mod(selectedIndex + offset, itemCount));
        String resName = categoryItem.getItemResName(offset);
        Context context = getContext();
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        imageView.setImageResource(id);
        return imageView;
    }

    void animateRefresh() {
        animateLayout(true);
    }

    void loadVisibleItems() {
        for (int i = -2; i <= 2; i++) {
            loadItem(i);
        }
    }

    void updateItemSizes() {
        for (View chip : itemViews) {
            ViewGroup.LayoutParams params = chip.getLayoutParams();
            params.width = params.height = Math.round(iconSize);
        }
    }

    public float getAnimateIndex() {
        return animateIndex;
    }

    public ClothingItem getCategoryItem() {
        return categoryItem;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = itemViews.get(i);
            if (v == imageView) {
                if (i == selectedIndex) {
                    categoryItem.requestOn(!categoryItem.isOn());
                } else {
                    // setIndex treats the slot number as a position: with selectedIndex 0, slot 3
                    // wraps to -2, so the carousel scrolls two slots left rather than three right.
                    setIndex(i);
                    if (!categoryItem.isOn())
                        categoryItem.requestOn(true);
                }
                animateRefresh();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children get touches first and report them to the same onTouch.
        super.onInterceptTouchEvent(ev);
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-lays the views without animation on each measure.
        refreshLayout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Raw screen X keeps deltas consistent whether a child or the carousel receives the event.
        float screenX = event.getRawX();
        float dX = screenX - lastTouchX;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE: {

                // Dragging right by one icon width moves the position back one slot, so the
                // content follows the finger.
                setIndex(animateIndex - dX / iconSize);
                refreshLayout();
                break;
            }

            case MotionEvent.ACTION_UP:

                if (pressed) {
                    for (int i = 0; i < itemCount; i++) {
                        ImageView imageView = itemViews.get(i);
                        if (v == imageView) {
                            if (i == selectedIndex) {

                                categoryItem.requestOn(!categoryItem.isOn());
                                // Snaps the fractional position back onto the selected slot after
                                // the toggle.
                                setIndex(selectedIndex);
                            } else {
                                setIndex(i);
                                if (!categoryItem.isOn())
                                    categoryItem.requestOn(true);
                            }
                            animateRefresh();
                            return false;
                        }
                    }
                }

                // dX is only the movement since the last event; a final step of at least one icon
                // width adds a slot against the finger's direction, otherwise the position just
                // rounds. E.g. 0.4 with a small step settles on 0, and with dX = -200 at iconSize
                // 150 it becomes round(1.4) = 1.
                dX /= iconSize;
                float index = animateIndex + (dX < 1 ? (dX > -1 ? 0 : 1) : -1);
                setIndex(Math.round(index));
                animateRefresh();
                break;
        }

        lastTouchX = screenX;
        return true;
    }

    public void setAnimateIndex(float animateIndex) {
        setIndex(animateIndex);
        refreshLayout();
    }

    public void setCategoryItem(ClothingItem categoryItem) {
        // A new item collapses every child to scale 0 at the centre, loads its images, then
        // animates them out to their places.
        if (categoryItem != this.categoryItem) {
            this.categoryItem = categoryItem;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                child.setScaleX(0);
                child.setScaleY(0);
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
            loadVisibleItems();
            animateRefresh();
        }
    }

    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
        // edgeOffset = -iconSize makes edge views reach size 0 at ±2.5. bind also calls
        // updateItemSizes, so the size may be set before or after bind.
        edgeOffset = -iconSize;
        spacing = iconSize * 0.1f;
        updateItemSizes();
    }

    // Sets the fractional scroll position; scrolls the item views when the nearest whole index changes.
    public void setIndex(float i) {
        i = wrapOffset(i);
        animateIndex = i;
        // Shortest wrapped step: with selectedIndex 4 and i = 0.2, wrapOffset(-3.8) = 1.2 rounds
        // to 1, so selectedIndex becomes 5, then 0, before scrollBy(1) reads it.
        int delta = Math.round(wrapOffset(i - selectedIndex));
        if (delta != 0) {
            selectedIndex += delta;
            setIntIndex(selectedIndex);
            scrollBy(delta);
            pressed = false; // don't do on-click handling
        }
    }

    void setIntIndex(int i) {
        // Brings the slot back into 0..itemCount-1, e.g. 5 becomes 0 and -1 becomes 4.
        while (i < 0)
            i += itemCount;
        while (i >= itemCount)
            i -= itemCount;
        selectedIndex = i;
    }
}
