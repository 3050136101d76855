/*
 * Carries one story's image, title and id, plus a seen flag. seen is set at construction and
 * changed afterwards only through setSeen, which StoryRecyclerAdapter calls when the story is
 * opened.
 */
package com.sytelor.app.charsoogh.data;

public class StoryData {

    public String image;
    public String title;
    public boolean seen;
    public String id;

    public StoryData(String image, String title, boolean seen, String id) {
        this.image = image;
        this.title = title;
        this.seen = seen;
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getId() {
        return id;
    }
}
