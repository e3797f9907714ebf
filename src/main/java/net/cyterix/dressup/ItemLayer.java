package net.cyterix.dressup;

import android.view.View;

import java.util.ArrayList;

/**
 * Group of sprites hidden while any of its linked items is on, and shown otherwise.
 */
public class ItemLayer {

    protected ArrayList<Sprite> sprites = new ArrayList<>();
    protected ArrayList<ClothingItem> items = new ArrayList<>();

    public void addSprite(Sprite sprite) {
        sprites.add(sprite);
    }

    public void linkItems(ClothingItem[] pairItems) {
        for(ClothingItem clothingItem : pairItems) {
            items.add(clothingItem);
            // Back-reference so the item can call updateVisibility() when its state changes.
            clothingItem.layers.add(this);
        }
    }

    /**
     * Runs when a linked item's on state changes and when any item's variant changes, since
     * that shows the item's sprites again. INVISIBLE keeps their layout space.
     */
    protected void updateVisibility() {
        boolean hide = false;

        for(ClothingItem clothingItem : items) {
            if (clothingItem.isOn()) {
                hide = true;
                break;
            }
        }

        for(Sprite sprite : sprites) {
            sprite.getImage().setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
