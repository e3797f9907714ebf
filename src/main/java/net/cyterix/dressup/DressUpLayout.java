/*
 * Builds and runs the dress-up screen: a scaled stage of sprites, a vertical bar of item icons on
 * the left, a CarouselView category bar along the bottom, and a menu button that opens a
 * translucent panel of home, refresh, save and share icons. initialize must run first, since it
 * creates every child view that addItem, addSprite and onMeasure use. onMeasure derives one size
 * unit, scale, from the screen size and item count, sizes bars, icons and margins from it, and
 * layoutItems stacks the item icons. Item clicks return through selectItem, and save and share
 * capture the stage to a PNG once storage permission is granted.
 */
package net.cyterix.dressup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import net.cyterix.Princesses.R;

/**
 * This class is ViewGroup that automatically loads
 * a menu bar, a item selection bar at left side,
 * and the work space at the center to play with.
 */

public class DressUpLayout extends FrameLayout{

    private ViewBox viewBox;
    private FrameLayout stage;
    private FrameLayout itemBar;
    private FrameLayout menuPanel;
    private CarouselView categoryBar;
    private ImageView menuButton;

    private ArrayList<Sprite> sprites = new ArrayList<>();
    private ArrayList<ClothingItem> items = new ArrayList<>();
    ArrayList<ItemLayer> layers = new ArrayList<>();

    /**
     * Size unit in pixels set by onMeasure; it is zero until the first measure, so icons laid out
     * before then all get translation 0.
     */
    private float scale = 0;
    private boolean scaled = false;

    /**
     * Shared by every item-bar icon; onMeasure rewrites its width and height in place, so all
     * icons holding this object resize on their next layout.
     */
    private FrameLayout.LayoutParams centerParams =
            new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
    /**
     * Shared by the menu button and the four menu icons, pinning them to the bottom-left corner;
     * onMeasure resizes and insets it in place.
     */
    private FrameLayout.LayoutParams cornerParams =
            new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.LEFT);

    public DressUpLayout(Context context) {
        super(context);
    }

    /**
     * Handles the menu button, the panel background and the four panel icons. An icon is
     * identified by its child index, which follows the order initialize added them: 0 home, 1
     * refresh, 2 save, 3 share. Whatever was tapped, the panel then toggles open or closed.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i;

            for (i = menuPanel.getChildCount() - 1; i >= 0; i--) {
                if (menuPanel.getChildAt(i) == v) {
                    switch (i) {
                        // Home closes the hosting activity, so the context must be an
                        // AppCompatActivity.
                        case 0:
                            ((android.support.v7.app.AppCompatActivity) getContext()).finish();
                            break;
                        case 1:
                            // Refresh switches every item off and back to its first variant;
                            // locked items keep their on state because requestOn ignores them.
                            for (ClothingItem item : items) {
                                item.requestOn(false);
                                item.setIndex(0);
                            }
                            categoryBar.loadVisibleItems();
                            categoryBar.animateRefresh();
                            break;
                        case 2:
                            // The action code doubles as the permission request code, so
                            // onRequestPermissionsResult can run the same action after a grant.
                            runWithStoragePermission(0);
                            break;
                        case 3:
                            runWithStoragePermission(1);
                            break;
                    }
                }
            }

            AnimatorSet set = new AnimatorSet();

            // Closing fades the background to transparent and hides the panel only when the fade
            // ends, so it stays visible while fading; icons slide back to the corner.
            if (menuPanel.getVisibility() == View.VISIBLE) {
                ObjectAnimator animator = ObjectAnimator.ofInt(
                        menuPanel.getBackground(), "Alpha",
                        menuPanel.getBackground().getAlpha(), 0);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {/* pass */}
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        menuPanel.setVisibility(View.INVISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {/* pass */}
                    @Override
                    public void onAnimationRepeat(Animator animator) {/* pass */}
                });

                set.play(animator);

                View icon;
                for (i = menuPanel.getChildCount() - 1; i >= 0; i--) {
                    icon = menuPanel.getChildAt(i);
                    animator = ObjectAnimator.ofFloat(icon, "TranslationX",
                                    icon.getTranslationX(), 0);
                    animator.setDuration(300);
                    set.play(animator);
                }

            } else {
                // Opening makes the panel visible before the fade-in. Icons spread across the
                // width right of the item bar: with width 1000, item bar 100 and 4 icons, d = 225,
                // so home slides to 225 and share to 900.
                menuPanel.setVisibility(View.VISIBLE);
                int n = menuPanel.getChildCount();
                float d = (float) (getWidth() - itemBar.getWidth()) / n;
                set.play(ObjectAnimator.ofInt(menuPanel.getBackground(), "Alpha",
                        menuPanel.getBackground().getAlpha(), 255));

                View icon;

                while (n > 0) {
                    icon = menuPanel.getChildAt(n - 1);
                    set.play(ObjectAnimator.ofFloat(icon, "TranslationX",
                                    icon.getTranslationX(), n * d));
                    n--;
                }
            }

            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.setDuration(300);
            set.start();
        }
    };

    /**
     * Stacks item icons vertically around the bar's centre with translationY, since centerParams
     * centres each one. The current category item is 1.2 units tall and the rest 1, and unchanged
     * properties are not animated.
     */
    private void layoutItems(boolean animation) {
        // With one icon enlarged the stack is scale × (n + 0.2) tall, so starting here centres it:
        // scale 100, three items, middle selected, puts centres at -110, 0 and 110.
        float edgeOffset = -scale * (items.size() / 2.0f + 0.1f);
        AnimatorSet set = new AnimatorSet();
        boolean highlighted;
        float halfSize, size, centerOffset;

        for (ClothingItem item : items) {
            highlighted = (item == categoryBar.getCategoryItem());
            item.setHighlighted(highlighted);
            size = highlighted ? 1.2f : 1;
            halfSize = scale * size / 2;
            centerOffset = edgeOffset + halfSize;

            if (animation)  {
                float scale0 = item.image.getScaleX();
                if (scale0 != size) {
                    set.play(ObjectAnimator.ofFloat(item.image, "ScaleX",
                            scale0, size));
                    set.play(ObjectAnimator.ofFloat(item.image, "ScaleY",
                            scale0, size));
                }

                float translation0 = item.image.getTranslationY();
                if (translation0 != centerOffset) {
                    set.play(ObjectAnimator.ofFloat(item.image, "TranslationY",
                            translation0, centerOffset));
                }
            } else {
                item.image.setScaleX(size);
                item.image.setScaleY(size);
                item.image.setTranslationY(centerOffset);
            }

            // The next icon starts at this icon's far edge.
            edgeOffset = centerOffset + halfSize;
        }

        set.setInterpolator(new OvershootInterpolator());
        set.setDuration(300);
        set.start();
    }

    private void runWithStoragePermission(int actionCode) {
        // Save and share both write files, so both need WRITE_EXTERNAL_STORAGE; without it a
        // request is made and the action waits for the result callback.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            performAction(actionCode);
        } else {
            ActivityCompat.requestPermissions(
                    (Activity)getContext(),
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    actionCode);
        }
    }

    private void updateLayout() {
    }

    private void refreshLayout() {
        updateLayout();
    }

    private void animateLayout() {
        layoutItems(true);
    }

    private void snapLayout() {
        layoutItems(false);
    }

    private void refreshIfScaled() {
        if (scaled)
            refreshLayout();
    }

    private void setIsScaled(boolean scaled) {
        this.scaled = scaled;
        refreshLayout();
    }

    public ClothingItem addItem(ClothingItem clothingItem) {
        // The back-reference lets the item route clicks here and reach every layer.
        clothingItem.owner = this;
        items.add(clothingItem);
        itemBar.addView(clothingItem.image);
        clothingItem.image.setLayoutParams(centerParams);
        // Lays all icons out again at once so the new one gets its slot.
        snapLayout();

        return clothingItem;
    }

    public ItemLayer addLayer() {
        // Layers are also listed here so setIndex can make every layer recheck visibility.
        ItemLayer itemLayer = new ItemLayer();
        layers.add(itemLayer);

        return itemLayer;
    }

    public void performAction(int actionCode) {
        // Codes match runWithStoragePermission's request codes: 0 saves, 1 shares, anything else
        // does nothing.
        switch (actionCode) {
            case 0:
                saveImage();
                break;
            case 1:
                shareImage();
                break;
        }
    }

    public void initialize(ClothingItem baseItem, int stageWidth, int stageHeight) {
        setBackgroundResource(R.color.colorAccent);

        Context context = getContext();

        viewBox = new ViewBox(context);
        stage = new FrameLayout(context);
        itemBar = new FrameLayout(context);
        menuPanel = new FrameLayout(context);
        menuPanel.setBackgroundColor(Color.parseColor("#99000000"));
        menuPanel.setOnClickListener(buttonListener);

        menuButton = new ImageView(context);
        menuButton.setImageResource(R.drawable.menu);
        menuButton.setLayoutParams(cornerParams);
        menuButton.setOnClickListener(buttonListener);

        int[] iconSources = new int[] {
                R.drawable.home, R.drawable.refresh, R.drawable.save, R.drawable.share
        };
        ImageView image;
        for(int source : iconSources) {
            image = new ImageView(context);
            image.setImageResource(source);
            image.setLayoutParams(cornerParams);
            image.setOnClickListener(buttonListener);
            menuPanel.addView(image);
        }

        categoryBar = new CarouselView(context);
        // The category bar must exist and hold an item before addItem, whose layout asks it which
        // icon to enlarge.
        categoryBar.bind(baseItem);
        addItem(baseItem);

        viewBox.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY));
        // The stage keeps the fixed artwork size; ViewBox scales it to fit the screen.
        stage.setLayoutParams(new FrameLayout.LayoutParams(stageWidth, stageHeight, Gravity.CENTER));

        // Zero sizes here are filled in by onMeasure from scale.
        itemBar.setLayoutParams(new FrameLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        menuPanel.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY));
        categoryBar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0,
                Gravity.BOTTOM));

        // Add order is draw order: stage, bars, then the menu panel over them, with the menu
        // button last so it stays tappable over the open panel.
        addView(viewBox);
        viewBox.addView(stage);
        addView(itemBar);
        addView(categoryBar);
        menuPanel.setVisibility(View.INVISIBLE);
        addView(menuPanel);
        addView(menuButton);
    }

    /**
     * Tapping the current category item toggles it unless locked. Another item becomes the
     * category if tapped in the bar or if the current one is on; otherwise the tap just turns the
     * current category item on.
     */
    public void selectItem(ClothingItem clothingItem, boolean direct) {
        if (categoryBar.getCategoryItem() == clothingItem) {
            if (!clothingItem.isLocked()) {
                clothingItem.requestOn(!clothingItem.isOn());
                categoryBar.animateRefresh();
            }
        } else if (direct ||  categoryBar.getCategoryItem().isOn()) {
            categoryBar.setCategoryItem(clothingItem);
            refreshIfScaled();
            animateLayout();
        } else {
            categoryBar.getCategoryItem().requestOn(true);
            categoryBar.animateRefresh();
        }
    }

    public void addSprite(Sprite sprite, ClothingItem clothingItem, ItemLayer layer) {
        sprites.add(sprite);
        stage.addView(sprite.image);
        // A sprite with no item shows its base drawable, prefix + suffix; an item's sprites get
        // their drawable from the item's later state changes.
        if (clothingItem != null) {
            clothingItem.addSprite(sprite);
        } else {
            sprite.setVariant("");
        }
        if (layer != null)
            layer.addSprite(sprite);
    }

    public Bitmap captureBitmap() {
        // Draws the stage at its own layout size, so the image is stageWidth × stageHeight
        // whatever scale ViewBox shows it at.
        Bitmap bitmap = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        stage.draw(canvas);

        return bitmap;
    }

    public void saveImage() {
        Bitmap bitmap = captureBitmap();
        String root = Environment.getExternalStorageDirectory().toString();

        int i = 0;

        File file;

        // Picks the first unused name, DressUp1.PNG, then DressUp2.PNG and so on, so earlier saves
        // are not overwritten.
        do {
            i++;
            file = new File(root, "DressUp" + i + ".PNG");
        } while (file.exists());

        try {
            OutputStream out = new FileOutputStream(file);
            // compress() reports a failed write by returning false, not by throwing.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("Image not written");
            out.flush();
            out.close();
            Toast.makeText(getContext(), "Image Saved",
                    Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any failure to open, write or close the file is reported only by this toast.
            Toast.makeText(getContext(), "Image Not Saved",
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void shareImage() {
        Bitmap bitmap = captureBitmap();

        try{
            // One fixed name in the app's external cache, so each share overwrites the previous
            // file.
            File file =
                    new File(getContext().getExternalCacheDir(), "DressUp.png");
            FileOutputStream stream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("Image not written");
            stream.flush();
            stream.close();
            // Made readable by all because the receiving app opens it through a file URI.
            file.setReadable(true, false);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/png");
            getContext().startActivity(Intent.createChooser(intent, "Share image via"));
        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Image Not Shared",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float w = MeasureSpec.getSize(widthMeasureSpec);
        float h = MeasureSpec.getSize(heightMeasureSpec);

        // The unit fits 6.4 across and items + 1.4 down; 1280 × 720 with 8 items gives min(200,
        // 76.6) = 76.6.
        float scale = Math.min(w / (5 + 1.4f), h / (items.size() + 1.4f));

        // Params are rewritten only when the unit changes, since each setLayoutParams requests
        // another layout.
        if (scale != this.scale) {
            this.scale = scale;

            // Bars are 1.2 units thick (91 px in that example) and icons 1 unit (76 px); corner
            // icons are inset by half the difference (7 px) to sit centred in the bar.
            int barSize = (int)(this.scale * 1.2);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewBox.getLayoutParams();
            // The view box clears the left and bottom bars, and each bar's margin keeps it off the
            // other so they do not overlap in the corner.
            layoutParams.bottomMargin = layoutParams.leftMargin = barSize;
            viewBox.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) itemBar.getLayoutParams();
            layoutParams.width = layoutParams.bottomMargin = barSize;
            itemBar.setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) categoryBar.getLayoutParams();
            layoutParams.height = layoutParams.leftMargin = barSize;
            categoryBar.setLayoutParams(layoutParams);

            int smallViewSize = (int)this.scale;
            int adjustSize = (barSize - smallViewSize) / 2;

            cornerParams.width = centerParams.width = smallViewSize;
            cornerParams.height = centerParams.height = smallViewSize;
            cornerParams.bottomMargin = cornerParams.leftMargin = adjustSize;

            categoryBar.setIconSize(this.scale);

            categoryBar.refreshLayout();

            snapLayout();

            updateLayout();
        }

        // Runs after the params change so children are measured with the new sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
