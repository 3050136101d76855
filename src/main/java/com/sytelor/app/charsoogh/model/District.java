/*
 * Forms a tree in which a province's children are Districts of the same type, parsed by Gson;
 * ProvinceAdapter treats id -1 as the select-all entry.
 */
package com.sytelor.app.charsoogh.model;

import java.util.List;

/**
 * A province (with its districts as children) or a district, as the index lists them.
 */
public class District {

    private int id;
    private String title;
    private List<District> children;
    /**
     * transient keeps selected out of Gson in both directions, so it is false whenever a District
     * is rebuilt from JSON, as CityFragment does.
     */
    private transient boolean selected;

    public District(int id, String title, List<District> children) {
        this.id = id;
        this.title = title;
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<District> getChildren() {
        return children;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
