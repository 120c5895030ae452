package com.melritix.lanet.server.rest.responses.reporting;

/**
 * A field of a basic report response: its label and its units (null when it has none).
 */
public class NameUnitsPair {

    private String name;
    private String units;

    public NameUnitsPair() {
    }

    public NameUnitsPair(String name, String units) {
        this.name = name;
        this.units = units;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }
}
