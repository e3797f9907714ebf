package net.cyterix.dressup;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Builds the whole dress-up scene in code. Each ClothingItem takes the drawable name prefix used
 * for its icon and sprites, and its variation count sets how far the selected variant wraps.
 */
public class GamePlayActivity extends android.support.v7.app.AppCompatActivity {

    DressUpLayout dressUpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // create your DressUpLayout object
        // on parameters are: first ClothingItem (background), width, height of artwork workspace

        ClothingItem backgroundItem = new ClothingItem(this, 18, "a");
        // initialize() must run before any addItem() or addSprite() call, because it creates the
        // item bar and the stage those calls add views to. It also adds the background item
        // itself, so that item is not passed to addItem() again.
        dressUpView = new DressUpLayout(this);
        // 900 x 1370 is the stage size in pixels. The ViewBox scales it to fit the screen, and
        // saved or shared images keep this size.
        dressUpView.initialize(backgroundItem, 900, 1370);

        // set the dressUpView as content view after calling initialize()
        setContentView(dressUpView);

        // add other items
        // second parameter is the number of variations
        ClothingItem hairItem = dressUpView.addItem(new ClothingItem(this, 17, "b"));
        ClothingItem headItem = dressUpView.addItem(new ClothingItem(this, 19, "c"));
        ClothingItem bodyItem = dressUpView.addItem(new ClothingItem(this, 21, "d"));
        ClothingItem backItem = dressUpView.addItem(new ClothingItem(this, 14, "e"));
        ClothingItem handItem = dressUpView.addItem(new ClothingItem(this, 14, "f"));
        ClothingItem effectItem = dressUpView.addItem(new ClothingItem(this, 50, "g"));
        // Sprites below are stacked in call order, later ones drawn over earlier ones. This lets
        // one item own sprites at several depths, as the background item has sprites under and
        // over the others.
        ClothingItem fixedItem = dressUpView.addItem(new ClothingItem(this, 10, "h"));

        // add a layer for special sprites
        // sprites of an ItemLayer are hidden while any of its linked items is on
        ItemLayer effectLayer = dressUpView.addLayer();

        // add layer belonging to the fixed item but to no ItemLayer
        dressUpView.addSprite(
                new Sprite(this, "h", "", Gravity.NO_GRAVITY, 0,  0),
                fixedItem, null);

        // add background layer belonging to this ClothingItem
        // but also to no ItemLayer and no need to add to one here
        dressUpView.addSprite(
                new Sprite(this, "a", "b", Gravity.TOP | Gravity.LEFT, 165,  83),
                backgroundItem, null);

        // add layer belonging to this ClothingItem but to no ItemLayer
        dressUpView.addSprite(
                new Sprite(this, "b", "b", Gravity.TOP | Gravity.LEFT,  137, 312),
                hairItem, null);

        // add layer belonging to this ClothingItem but to no ItemLayer
        dressUpView.addSprite(
                new Sprite(this, "d", "b", Gravity.TOP | Gravity.LEFT,  59, 286),
                bodyItem, null);

        // add top layer belonging to this ClothingItem
        // but also to no ItemLayer and no need to add to one here
        // negative margins are applied to the opposite side
        dressUpView.addSprite(
                new Sprite(this, "a", "", Gravity.BOTTOM | Gravity.LEFT, 210, -129),
                backgroundItem, null);

        // add a sprite belonging to this ClothingItem and to the effect layer
        dressUpView.addSprite(
                new Sprite(this, "w", "", Gravity.TOP | Gravity.LEFT,  330, 401),
                backgroundItem, effectLayer);

        // add top layer belonging to this ClothingItem but to no ItemLayer
        dressUpView.addSprite(
                new Sprite(this, "g", "", Gravity.BOTTOM | Gravity.LEFT, 346, -128),
                effectItem, null);

        // add layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "b", "", Gravity.TOP | Gravity.LEFT,  137, 312),
                hairItem, null);

        // add layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "c", "", Gravity.BOTTOM | Gravity.LEFT,  58, -114),
                headItem, null);

        // add layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "d", "", Gravity.TOP | Gravity.LEFT,  59, 286),
                bodyItem, null);

        // add layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "e", "", Gravity.TOP | Gravity.LEFT,  303, 312),
                backItem, null);

        // add layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "f", "", Gravity.TOP | Gravity.LEFT,  180, 508),
                handItem, null);

        // add on top layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "e", "u", Gravity.TOP | Gravity.LEFT,  303, 312),
                backItem, null);

        // add on top layer belonging to this ClothingItem and but to no layer
        dressUpView.addSprite(
                new Sprite(this, "a", "u", Gravity.TOP | Gravity.LEFT,  165, 83),
                backgroundItem, null);

        // link an ItemLayer to one or more items
        effectLayer.linkItems(new ClothingItem[]{ hairItem, headItem, bodyItem, backItem});

        // link an item to one or more Items
        hairItem.linkExclusiveItems(new ClothingItem[]{ headItem, bodyItem, backItem, handItem});
        // linkExclusiveItems links both ways, so these items exclude each other: turning hair on
        // turns head, body, back and hand off, and turning any of those on turns hair off.
        headItem.linkExclusiveItems(new ClothingItem[]{ bodyItem, backItem, handItem});
        bodyItem.linkExclusiveItems(new ClothingItem[]{ backItem, handItem});

        // set some item locked
        backgroundItem.setLocked(true);
        // Locking also turns the item on, and locked items ignore requestOn(), so these two stay
        // shown even through the reset button.
        fixedItem.setLocked(true);

        // set some item on by default
        hairItem.requestOn(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the action code given to requestPermissions(): 0 saves, 1 shares. Only
        // one permission is requested, so only the first result is checked; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dressUpView.performAction(requestCode);
        }
    }
}
