/*
 * Plain serializable holder for one genre row, its name and book count, so it can travel in
 * bundles; only the name getter alters what was stored.
 */
package com.dalbera.booklibrary.room;

import java.io.Serializable;

/**
 * A genre and the number of library books in it.
 */
public class GenreItem implements Serializable {
    private String name;
    private int count;

    /** A NULL Genre column comes back as "", the books with no genre. */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
