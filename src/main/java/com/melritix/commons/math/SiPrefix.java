package com.melritix.commons.math;

/**
 * The SI unit prefixes, from 10^-24 to 10^24 in steps of 10^3, with their standard symbols.
 * {@link #NULL} stands for no prefix (10^0) and has an empty symbol.
 */
public enum SiPrefix {
    YOCTO("y"),
    ZEPTO("z"),
    ATTO("a"),
    FEMTO("f"),
    PICO("p"),
    NANO("n"),
    MICRO("\u00b5"),
    MILLI("m"),
    NULL(""),
    KILO("k"),
    MEGA("M"),
    GIGA("G"),
    TERA("T"),
    PETA("P"),
    EXA("E"),
    ZETTA("Z"),
    YOTTA("Y");

    private final String symbol;

    SiPrefix(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
