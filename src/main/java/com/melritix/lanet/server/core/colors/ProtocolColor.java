/*
 * Package-private bean for one palette entry, filled through setters and turned into a
 * java.awt.Color on demand.
 */
package com.melritix.lanet.server.core.colors;

import java.awt.Color;

/**
 * One entry of the protocol colour palette (SDFColorPalette.xml): a protocol or class name, its
 * RGB components and its category.
 */
class ProtocolColor {
    private String name;
    private int red;
    private int green;
    private int blue;
    private String category;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Builds a new Color on each call; a component outside 0 to 255, such as red 300, makes the
     * Color constructor throw IllegalArgumentException, and an entry that was never filled gives
     * black.
     */
    public Color getColor() {
        return new Color(red, green, blue);
    }
}
