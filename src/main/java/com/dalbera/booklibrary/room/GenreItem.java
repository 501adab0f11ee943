package com.dalbera.booklibrary.room;

import java.io.Serializable;

/**
 * A genre and the number of library books in it.
 */
public class GenreItem implements Serializable {
    private String name;
    private int count;

    public String getName() {
        return name;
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
