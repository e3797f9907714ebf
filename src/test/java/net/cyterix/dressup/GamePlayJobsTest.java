/*
 * Drives each player action through the real views of a freshly built GamePlayActivity and checks
 * the items, sprites and carousel that result. start() runs before every test and finds the stage,
 * item bar, carousel and menu panel by their child positions in the layout, which has the menu
 * button at index 4. Every action goes through click() or drag(), both ending in settle(), which
 * runs the main looper 400 ms ahead so posted work and animations finish before any assertion. A
 * ClothingItem is read back as its bar icon's click listener, and a sprite's image is read back
 * with the shared drawableName.
 */
package net.cyterix.dressup;

import static net.cyterix.dressup.GamePlayActivityTest.drawableName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job a player has, driven through the views that GamePlayActivity built, then the rules
 * that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayJobsTest {

    // Stage children in draw order, as GamePlayActivity adds them.
    static final int HAIR_BACK = 2, BASE = 4, EFFECT = 5, HAIR = 7, HEAD = 8;

    /**
     * These fields are rebuilt by start() for each test, so no state carries over between tests.
     */
    GamePlayActivity activity;
    DressUpLayout layout;
    ViewGroup stage, itemBar, menuPanel;
    CarouselView carousel;
    ClothingItem background, hair, head, body;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GamePlayActivity.class).setup().get();
        layout = activity.dressUpView;
        // Layout children by index: 0 holds the stage, 1 is the item bar, 2 the carousel, 3 the
        // menu panel and 4 the menu button.
        stage = (ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        itemBar = (ViewGroup) layout.getChildAt(1);
        carousel = (CarouselView) layout.getChildAt(2);
        menuPanel = (ViewGroup) layout.getChildAt(3);
        background = item(0);
        hair = item(1);
        head = item(2);
        body = item(3);
    }

    ClothingItem item(int i) {
        return (ClothingItem) shadowOf(itemBar.getChildAt(i)).getOnClickListener();
    }

    /** The carousel icon at this slot from the centre. */
    View icon(int slot) {
        // Slot is an offset from selectedIndex, reduced by carousel.mod over the carousel's five
        // children. Slots -2 to 2 therefore cover every icon, as the ring check in
        // browsingVariantsByTapAndDragWraps shows.
        return carousel.getChildAt(carousel.mod(carousel.selectedIndex + slot, 5));
    }

    /** The sprite's drawable while it shows, else null. */
    String shown(int sprite) {
        View view = stage.getChildAt(sprite);
        // Returning null for a hidden sprite lets a single assertion check both its visibility and
        // its image.
        return view.getVisibility() == View.VISIBLE ? drawableName(view) : null;
    }

    void settle() {
        // 400 ms is enough for the menu panel to finish hiding; see
        // menuButtonOpensThePanelAndTheBackdropClosesIt, where the panel stays visible until this
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void click(View view) {
        view.performClick();
        settle();
    }

    void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event goes at the given x, with y fixed at 10 and meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down, moves by the given steps in icon widths, then up one release step further. */
    void drag(View view, float release, float... moves) {
        // Positions are in pixels. With icon width s, drag(v, 0, -1, -1) moves to 500-s and then
        // 500-2s, and releases at 500-2s.
        float x = 500;
        touch(view, MotionEvent.ACTION_DOWN, x);
        for (float move : moves) {
            x += move * carousel.iconSize;
            touch(view, MotionEvent.ACTION_MOVE, x);
        }
        touch(view, MotionEvent.ACTION_UP, x + release * carousel.iconSize);
        settle();
    }

    void tap(View view) {
        // A tap is a down and an up at the same x, with no move between them.
        drag(view, 0);
    }

    @Test
    public void tappingAnItemIconMakesItTheCategory() {
        // Background starts as the category, so its bar icon shows "aa" at first and falls back to
        // "a" once body is chosen.
        assertEquals("aa", drawableName(itemBar.getChildAt(0)));
        click(itemBar.getChildAt(3));

        assertSame(body, carousel.getCategoryItem());
        // Choosing a category only selects the item; it stays off.
        assertFalse(body.isOn());
        assertEquals("d1i", drawableName(icon(0)));
        assertEquals("d2i", drawableName(icon(1)));
        assertEquals("da", drawableName(itemBar.getChildAt(3)));
        assertEquals("a", drawableName(itemBar.getChildAt(0)));
        assertEquals(1.2f, itemBar.getChildAt(3).getScaleX(), 0.001f);
        assertEquals(1f, itemBar.getChildAt(0).getScaleX(), 0.001f);
    }

    @Test
    public void togglingKeepsLocksAndLinks() {
        // The first click makes hair the category and the second turns it off. With hair off, the
        // effect sprite shows "w1".
        click(itemBar.getChildAt(1));
        click(itemBar.getChildAt(1));
        assertFalse(hair.isOn());
        assertNull(shown(HAIR));
        assertEquals("w1", shown(EFFECT));

        // Tapping the centre icon turns hair back on at its current variant, which hides the
        // effect sprite again.
        click(icon(0));
        assertEquals("b1", shown(HAIR));
        assertNull(shown(EFFECT));

        click(itemBar.getChildAt(2));
        click(itemBar.getChildAt(2));
        assertTrue(head.isOn());
        assertFalse(hair.isOn());
        assertEquals("c1", shown(HEAD));
        assertNull(shown(EFFECT));

        click(itemBar.getChildAt(1));
        click(itemBar.getChildAt(1));
        assertFalse(head.isOn());
        assertEquals("b1", shown(HAIR));

        // Background is locked, so toggling it twice leaves it on at "a1".
        click(itemBar.getChildAt(0));
        click(itemBar.getChildAt(0));
        assertTrue(background.isOn());
        assertEquals("a1", shown(BASE));
    }

    @Test
    public void browsingVariantsByTapAndDragWraps() {
        click(itemBar.getChildAt(1));
        // A tap one slot right moves to the next variant, index 1. The back-hair sprite changes
        // together with the hair sprite.
        tap(icon(1));
        assertEquals("b2b", shown(HAIR_BACK));
        assertEquals("b2", shown(HAIR));

        // Two icon widths to the left advance the index by two, from 1 to 3. Two widths to the
        // right return it to 1.
        drag(icon(0), 0, -1, -1);
        assertEquals(3, hair.getIndex());
        drag(icon(0), 0, 1, 1);
        assertEquals(1, hair.getIndex());

        // Stepping left from index 1 reaches 0 and then wraps to the last variant, "b17".
        tap(icon(-1));
        tap(icon(-1));
        assertEquals("b17", shown(HAIR));
        String[] ring = {"b15i", "b16i", "b17i", "b1i", "b2i"};
        for (int slot = -2; slot <= 2; slot++) {
            assertEquals(ring[slot + 2], drawableName(icon(slot)));
        }
        // One step right from the last variant wraps back to the first.
        tap(icon(1));
        assertEquals("b1", shown(HAIR));

        // The background's variants change under the effect layer, which hair still hides.
        click(itemBar.getChildAt(0));
        tap(icon(1));
        assertEquals("a2", shown(BASE));
        assertNull(shown(EFFECT));
    }

    @Test
    public void tappingASpriteSelectsItsItemOrTurnsTheCurrentOneOn() {
        // Clicking a sprite makes its item the category.
        click(stage.getChildAt(HAIR));
        assertSame(hair, carousel.getCategoryItem());

        // Hair is already the category, so this click turns it off. Clicking the base sprite then
        // turns hair back on and leaves the category unchanged.
        click(itemBar.getChildAt(1));
        click(stage.getChildAt(BASE));
        assertSame(hair, carousel.getCategoryItem());
        assertTrue(hair.isOn());
    }

    @Test
    public void menuButtonOpensThePanelAndTheBackdropClosesIt() {
        click(layout.getChildAt(4));
        assertEquals(View.VISIBLE, menuPanel.getVisibility());
        // The buttons spread over the width left of the item bar in four equal steps. Button i
        // sits at (i+1) steps.
        float step = (layout.getWidth() - itemBar.getWidth()) / 4f;
        assertEquals(step, menuPanel.getChildAt(0).getTranslationX(), 0.01f);
        assertEquals(4 * step, menuPanel.getChildAt(3).getTranslationX(), 0.01f);

        // A click on the backdrop starts the close, but the panel stays visible until the looper
        // runs.
        menuPanel.performClick();
        assertEquals(View.VISIBLE, menuPanel.getVisibility());
        settle();
        assertEquals(View.INVISIBLE, menuPanel.getVisibility());
        assertEquals(0, menuPanel.getChildAt(3).getTranslationX(), 0.01f);
    }

    @Test
    public void homeEndsTheActivity() {
        click(layout.getChildAt(4));
        // Menu child 0 is the home button.
        click(menuPanel.getChildAt(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetTurnsUnlockedItemsOffAndVariantsBackToTheFirst() {
        click(itemBar.getChildAt(1));
        tap(icon(1));
        click(itemBar.getChildAt(0));
        tap(icon(1));

        // Menu child 1 is reset. Hair goes off and back to index 0. Background is locked, so it
        // stays on and returns to "a1".
        click(menuPanel.getChildAt(1));
        assertFalse(hair.isOn());
        assertEquals(0, hair.getIndex());
        assertTrue(background.isOn());
        assertEquals("a1", shown(BASE));
        assertEquals("w1", shown(EFFECT));
        // After reset the carousel shows the first background variant at its centre.
        assertEquals("a1i", drawableName(icon(0)));
    }

    @Test
    public void saveAsksForThePermissionThenWritesNumberedImages() {
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        File first = new File(Environment.getExternalStorageDirectory(), "DressUp1.PNG");
        // Menu child 2 is save, and it asks for the permission with request code 0. A denial
        // writes no file.
        click(menuPanel.getChildAt(2));
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(0, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(first.exists());

        activity.onRequestPermissionsResult(0, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(first.getPath(), size);
        // The saved image is 900 by 1370 pixels.
        assertEquals(900, size.outWidth);
        assertEquals(1370, size.outHeight);
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());

        // Once the permission is held, save writes at once without asking, and the next file
        // number is 2.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        click(menuPanel.getChildAt(2));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DressUp2.PNG").exists());
    }

    @Test
    public void shareSendsTheImageThroughAChooser() {
        // Menu child 3 is share, which asks for the permission with request code 1.
        click(menuPanel.getChildAt(3));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The shared PNG is written to the external cache directory, and its uri is the file uri.
        File file = new File(activity.getExternalCacheDir(), "DressUp.png");
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(file.length() > 0);
    }

    @Test
    public void measureSizesTheBarsIconsAndCornerAndFitsTheStage() {
        // An ImageView with no drawable is added beside the stage to check that fitting skips it.
        ImageView empty = new ImageView(activity);
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((ViewGroup) layout.getChildAt(0)).addView(empty, new ViewGroup.LayoutParams(wrap, wrap));
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));

        // The 168-pixel icon plus a 17-pixel margin on each side fills the 202-pixel bar: 168 + 2
        // × 17 = 202.
        assertEquals(202, itemBar.getLayoutParams().width);
        assertEquals(202, carousel.getLayoutParams().height);
        assertEquals(168, itemBar.getChildAt(0).getLayoutParams().width);
        ViewGroup.MarginLayoutParams corner =
                (ViewGroup.MarginLayoutParams) layout.getChildAt(4).getLayoutParams();
        assertEquals(168, corner.height);
        assertEquals(17, corner.leftMargin);
        assertEquals(17, corner.bottomMargin);
        // The box left of the bar and above the carousel is 878 x 1718: width decides.
        assertEquals(878 / 900f, stage.getScaleX(), 0.0001f);
        assertEquals(878 / 900f, stage.getScaleY(), 0.0001f);
        // A child with no image has no size to fit and keeps its scale.
        assertEquals(1f, empty.getScaleX(), 0f);
    }

    @Test
    public void releasingADragRoundsToTheNearestIconAndAFlingAddsOne() {
        click(itemBar.getChildAt(1));
        // Hair starts at index 0. The two moves add up to 0.6 of an icon width, past half an icon,
        // so the release rounds to one step and lands on index 1.
        drag(icon(0), 0, -0.3f, -0.3f);
        assertEquals(1, hair.getIndex());
        assertEquals(1f, carousel.getAnimateIndex(), 0.001f);

        // A last step of over one icon width before release goes one further.
        drag(icon(0), -1.2f, -0.6f);
        // From index 1, the last move and the long release step together reach index 3.
        assertEquals(3, hair.getIndex());
    }
}
