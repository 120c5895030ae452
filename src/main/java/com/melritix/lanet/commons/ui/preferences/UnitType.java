/*
 * The families that Unit constants are grouped into.
 */
package com.melritix.lanet.commons.ui.preferences;

public enum UnitType {

    Rate, Percentage, Volume;

    /**
     * Looks up a family by its constant name and throws IllegalArgumentException when none
     * matches, including for null.
     */
    public static UnitType getEnumForName(String s) {
        for (UnitType type : UnitType.values()) {
            if (type.name().equals(s)) {
                return type;
            } else if (type.toString().equals(s)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No such unit type: " + s);
    }

}
