/*
 * Immutable, serializable named RGB color with a category, built from three components, from a
 * java.awt.Color or from the default color; equality and hashing cover all five fields.
 */
package com.melritix.lanet.commons.core.colors;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class LiveActionColor implements Serializable {

    private final String name;
    private final int red;
    private final int green;
    private final int blue;
    private final String category;

    public LiveActionColor(String name, int red, int green, int blue, String category) {

        ValidationUtils.checkNull(name);
        ValidationUtils.checkNegative(red);
        ValidationUtils.checkNegative(green);
        ValidationUtils.checkNegative(blue);
        ValidationUtils.checkNull(category);

        this.name = name;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.category = category;

    }

    public LiveActionColor(String name, Color color, String category) {

        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(color);
        ValidationUtils.checkNull(category);

        this.name = name;
        // Alpha from the source color is dropped; only red, green and blue are kept.
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        this.category = category;

    }

    public LiveActionColor(String name, String category) {

        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(category);

        this.name = name;
        // Components come from LiveActionColorUtils.DEFAULT_COLOR, which is Color.GREEN, so this
        // stores 0, 255, 0.
        this.red = LiveActionColorUtils.DEFAULT_COLOR.getRed();
        this.green = LiveActionColorUtils.DEFAULT_COLOR.getGreen();
        this.blue = LiveActionColorUtils.DEFAULT_COLOR.getBlue();
        this.category = category;

    }

    public String getName() {
        return name;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /**
     * A new Color is built on each call from the stored components, and the Color constructor
     * throws IllegalArgumentException if any of them is outside 0 to 255.
     */
    public Color getColor() {
        return new Color(red, green, blue);
    }

    public String getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LiveActionColor)) {
            return false;
        }
        LiveActionColor nbc = (LiveActionColor) obj;
        // Two colors are equal only when name, all three components and category all match; a null
        // argument fails the instanceof test and returns false.
        return name.equals(nbc.name)
            && red == nbc.red
            && green == nbc.green
            && blue == nbc.blue
            && category.equals(nbc.category);
    }

    @Override
    public int hashCode() {
        // XOR of the fields keeps equal objects hashing alike; swapping two components, such as
        // red 10 green 20 versus red 20 green 10, gives the same hash.
        return name.hashCode() ^ red ^ green ^ blue ^ category.hashCode();
    }

    @Override
    public String toString() {
        String msg = "LiveActionColor=[name=" + name + ", ";
        msg += "red=" + red + ", green=" + green + ", blue=";
        msg += blue + ", category=" + category + "]";
        return msg;
    }
}
