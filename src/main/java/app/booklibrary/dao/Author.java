/*
 * Holds an author's name; equality and hash go by the name only, so two Author objects with the
 * same name match in lists, sets and maps.
 */
package app.booklibrary.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * A row of bl_authors; equal by name, shown by name.
 */
public class Author implements Serializable {
    private String name;

    public Author(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Two Authors whose names are both null are equal, and their hashCode is then 0.
        return o instanceof Author && Objects.equals(name, ((Author) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
