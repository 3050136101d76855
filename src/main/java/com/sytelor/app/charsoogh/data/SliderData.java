/*
 * Wraps the image string of one slide; the constructor alone sets it.
 */
package com.sytelor.app.charsoogh.data;

/**
 * One slide of the home slider: its image.
 */
public class SliderData {

    public String image;

    public SliderData(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
