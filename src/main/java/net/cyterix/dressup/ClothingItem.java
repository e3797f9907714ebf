/*
 * Tracks one selectable item's on/off state, lock and current variant index, and pushes that state
 * to the sprites it owns and to the ItemLayers linked to it. Clicks on its item-bar icon or on any
 * of its sprites go to the owning DressUpLayout's selectItem, which calls back into requestOn,
 * isOn or isLocked. Turning on switches off every exclusively linked item, and each on/off or
 * index change makes layers recompute visibility. owner must be set, as DressUpLayout.addItem
 * does, before setIndex or a click runs.
 */
package net.cyterix.dressup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * This class represents a item the player can dress/undress in the workspace.
 * Backgrounds, bodys, hairs, and all other single layered items are instances of this class.
 */

public class ClothingItem extends ItemLayer implements View.OnClickListener {

    /**
     * Filled from both sides by linkExclusiveItems, so switching either item on switches the other
     * off.
     */
    private ArrayList<ClothingItem> linkedItems = new ArrayList<>();
    protected ArrayList<ItemLayer> layers = new ArrayList<>();

    ImageView image;
    private int normalResId;
    private int highlightResId;

    private int count = 5;
    private int index = 0;
    private boolean on = false;
    private boolean locked = false;
    private String resName;

    DressUpLayout owner;

    public ClothingItem(Context context, int variations, String resName) {
        this.count = variations;
        this.resName = resName;

        image = new ImageView(context);
        normalResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        highlightResId = context.getResources().getIdentifier(resName + "a", "drawable", context.getPackageName());

        attachClick(image);
    }

    private void attachClick(ImageView imageView) {
        imageView.setOnClickListener(this);
    }

    private String indexLabel(int _index) {
        return "" + (_index + 1);
    }

    /**
     * Returns early when the state is unchanged, so linked items that call back here during
     * turnOffLinked do nothing more.
     */
    private void setOn(boolean _on) {
        if (on != _on) {
            on = _on;

            refreshSprites();

            if (on) {
                turnOffLinked();
            }

            for(ItemLayer layer : layers) {
                layer.updateVisibility();
            }
        }
    }

    private void refreshSprites() {
        for(Sprite sprite : sprites) {
            // Off passes null, which hides the sprite; on passes the 1-based variant, so index 0
            // gives "1".
            sprite.setVariant(on ? indexLabel(index) : null);
        }
    }

    private void turnOffLinked() {
        for(ClothingItem clothingItem : linkedItems) {
            clothingItem.setOn(false);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int _index) {
        // Wraps any out-of-range value into 0..count-1: with count 18, -1 becomes 17 and 18
        // becomes 0.
        while (_index < 0)
            _index += count;

        while (_index >= count)
            _index -= count;

        index = _index;

        refreshSprites();

        // refreshSprites() shows sprites that a layer may hide, so every layer checks again.
        for (ItemLayer layer : owner.layers) {
            layer.updateVisibility();
        }
    }

    @Override
    public void addSprite(Sprite sprite) {
        super.addSprite(sprite);

        attachClick(sprite.image);
    }

    public void requestOn(boolean on) {
        // Locked items ignore requests, so a locked item stays in the state setLocked left it in.
        if (!locked && on != this.on) {
            setOn(on);
        }
    }

    public void linkExclusiveItems(ClothingItem[] pairItems) {
        for (ClothingItem clothingItem : pairItems) {
            linkedItems.add(clothingItem);
            clothingItem.linkedItems.add(this);
        }
    }

    public String getItemResName(int delta) {
        // The double modulo keeps negative deltas in range: count 5, index 0, delta -1 gives (-1 %
        // 5 + 5) % 5 + 1 = 5, so resName + "5i".
        return resName + ((((index + delta) % count) + count) % count + 1) + "i";
    }

    public void setLocked(boolean locked) {
        this.locked = locked;

        // Locking switches the item on through setOn, since requestOn would now refuse.
        if (this.locked && !on)
            setOn(true);
    }

    public boolean isOn() {return on;}

    public void setHighlighted(boolean highlighted) {
        image.setImageResource(highlighted ? highlightResId : normalResId);
    }

    public boolean isLocked() {return locked;}

    @Override
    public void onClick(View v) {
        // direct is true only for the item-bar icon; sprite clicks pass false.
        owner.selectItem(this, (v == image));
    }
}
