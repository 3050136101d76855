/*
 * An immutable top category with an int id, a display name, an image string and a flag for whether
 * it has subcategories, all set in the constructor.
 */
package com.sytelor.app.charsoogh.model;

/**
 * A top category shown on the home grid.
 */
public class Category {

    private int id;
    private String name;
    /**
     * image must not be null, because CategoryHomeAdapter calls equalsIgnoreCase on it.
     */
    private String image;
    private boolean hasChildren;

    public Category(int id, String name, String image, boolean hasChildren) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.hasChildren = hasChildren;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }
}
