/*
 * An immutable id and name pair. Helper builds these from the city map, and Gson rebuilds them
 * from stored JSON by field name.
 */
package com.sytelor.app.charsoogh.model;

/**
 * A chosen city: its id and name.
 */
public class NameValue {

    private int id;
    private String name;

    public NameValue(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
