/*
 * Holds one category node as public fields set once in the constructor. Title, id, image and count
 * are kept as strings, and the children stay a raw JSONArray instead of being built into
 * CatDataModel objects.
 */
package com.sytelor.app.charsoogh.data;

import org.json.JSONArray;

/**
 * One category of the index tree, with its children as they came from the index.
 */
public class CatDataModel {

    public String title;
    public String id;
    public String image;
    public JSONArray children;
    /**
     * count is kept as the string it arrived as, so callers must parse it before doing any
     * arithmetic with it.
     */
    public String count;

    public CatDataModel(String title, String id, String image, JSONArray children, String count) {
        this.title = title;
        this.id = id;
        this.image = image;
        this.children = children;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public JSONArray getChildren() {
        return children;
    }

    public String getCount() {
        return count;
    }
}
