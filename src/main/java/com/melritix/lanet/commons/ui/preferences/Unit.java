/*
 * Display units for report values, each pairing the label shown to users with the UnitType family
 * it belongs to.
 */
package com.melritix.lanet.commons.ui.preferences;

public enum Unit {

    Kbps("Kbps", UnitType.Rate),
    Percent("%", UnitType.Percentage),
    Pps("pps", UnitType.Rate),
    Kilobits("Kb", UnitType.Volume),
    KiloBytes("KB", UnitType.Volume);

    private String name;
    private UnitType unitType;

    Unit(String name, UnitType type){
        this.name = name;
        this.unitType = type;
    }

    public String getName() {
        return name;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    /**
     * Matches the constant name, such as "KiloBytes", because toString is not overridden here. A
     * display label such as "KB", or a null string, finds no match and throws
     * IllegalArgumentException.
     */
    public static Unit getEnumForName(String s) {
        for (Unit type : Unit.values()) {
            if (type.name().equals(s)) {
                return type;
            } else if (type.toString().equals(s)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No such unit: " + s);
    }

}
