package com.sytelor.app.charsoogh.data;

/**
 * One slide of the home slider: its image and the link a tap opens.
 */
public class SliderData {

    public String id;
    public String image;
    public String link;

    public SliderData(String id, String image, String link) {
        this.id = id;
        this.image = image;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
