/*
 * Pairs a shelf label with an integer count and orders instances by shelf name. @Keep holds the
 * class through code shrinking, and Serializable lets it be written with Java serialization.
 */
package com.dalbera.booklibrary.room;

import androidx.annotation.Keep;

import java.io.Serializable;

import app.booklibrary.dao.LabelItem;

@Keep
public class ShelfItem implements Serializable, Comparable<ShelfItem> {

    private LabelItem shelf;
    private int count;

    public ShelfItem(LabelItem shelf, int count) {
        this.shelf = shelf;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public LabelItem getShelf() {
        return shelf;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setShelf(LabelItem shelf) {
        this.shelf = shelf;
    }

    @Override
    public int compareTo(ShelfItem o) {
        // Only names are compared, so two items with equal names but different counts compare as
        // 0.
        return shelf.getName().compareTo(o.shelf.getName());
    }
}
