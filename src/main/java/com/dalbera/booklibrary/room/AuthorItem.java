package com.dalbera.booklibrary.room;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Information about an author
 */
@Keep
public class AuthorItem implements Serializable, Comparable<AuthorItem> {

    private int count;
    private String author;

    /**
     * Constructor for AuthorItem
     *
     * @param author author
     * @param count  count from that author
     */
    public AuthorItem(String author, int count) {
        this.author = author;
        this.count = count;
    }

    /**
     * Gets count
     *
     * @return book count
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets author
     *
     * @return author
     */
    public String getName() {
        return author;
    }


    /**
     * Sets count
     *
     * @param count book count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Sets author
     *
     * @param author author
     */
    public void setName(String author) {
        this.author = author;
    }

    /**
     * Compares author names for sorting
     *
     * @param authorItem other AuthorItem
     * @return name compared
     */
    @Override
    public int compareTo(AuthorItem authorItem) {
        // Orders by name only, case-sensitively. Counts are ignored, so two items with the same
        // name compare as equal. A null name on either side throws NullPointerException.
        return this.author.compareTo(authorItem.author);
    }

}
