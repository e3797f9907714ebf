/*
 * Launches GamePlayActivity through Robolectric's full lifecycle and checks the view tree that its
 * onCreate() left behind. The checks cover the layout as the single child of the content frame, an
 * item bar of eight icons and a stage of fourteen sprites, and the starting state of the items
 * reached as the bar icons' click listeners. drawableName is shared with GamePlayJobsTest, which
 * names every image the same way.
 */
package net.cyterix.dressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game: GamePlayActivity as the host launches it, and the scene its onCreate() built.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayActivityTest {

    /**
     * Names the image by the resource entry its drawable was created from, using the id
     * Robolectric's shadow recorded. It returns null when the view has no drawable, and it throws
     * ClassCastException if the view is not an ImageView.
     */
    static String drawableName(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable == null ? null
                : view.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    @Test
    public void startsWithTheSceneBuilt() {
        GamePlayActivity activity = Robolectric.buildActivity(GamePlayActivity.class).setup().get();
        DressUpLayout layout = activity.dressUpView;
        assertSame(layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

        // The stage is nested one level down, as the first child of the layout's first child.
        ViewGroup stage = (ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        ViewGroup itemBar = (ViewGroup) layout.getChildAt(1);
        assertEquals(8, itemBar.getChildCount());
        assertEquals(14, stage.getChildCount());

        // Each bar icon's click listener is its ClothingItem, so the items are taken from the
        // listeners.
        ClothingItem background = (ClothingItem) shadowOf(itemBar.getChildAt(0)).getOnClickListener();
        ClothingItem hair = (ClothingItem) shadowOf(itemBar.getChildAt(1)).getOnClickListener();
        ClothingItem fixed = (ClothingItem) shadowOf(itemBar.getChildAt(7)).getOnClickListener();
        assertTrue(background.isLocked() && background.isOn());
        assertTrue(fixed.isLocked() && fixed.isOn());
        assertTrue(hair.isOn());
        assertEquals(0, hair.getIndex());
        assertEquals("b1b", drawableName(stage.getChildAt(2)));
        assertEquals("b1", drawableName(stage.getChildAt(7)));
        assertEquals("w1", drawableName(stage.getChildAt(5)));
        // The effect sprite already holds its image while hidden.
        assertEquals(View.INVISIBLE, stage.getChildAt(5).getVisibility());
        assertNull(drawableName(stage.getChildAt(8)));
    }
}
