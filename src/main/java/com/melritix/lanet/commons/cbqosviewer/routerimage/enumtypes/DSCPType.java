/*
 * Enumerates every DSCP code point from 0 to 63. Each carries its number and a label that is
 * either a standard name such as AF11 or EF, or the number itself. Constants can be found by
 * number, by decimal string, or by label ignoring case. The display name shows the number, with
 * the label added when the two differ.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * DSCPType
 */
@SuppressWarnings({"unused", "MissortedModifiers"})
public enum DSCPType implements Labeled, Serializable {

    // Constants are declared in ascending, gap-free order, so each constant's ordinal equals its
    // value.
    DEFAULT(0, "default"),
    DSCP1(1, "1"),
    DSCP2(2, "2"),
    DSCP3(3, "3"),
    DSCP4(4, "4"),
    DSCP5(5, "5"),
    DSCP6(6, "6"),
    DSCP7(7, "7"),
    CS1(8, "CS1"),
    DSCP9(9, "9"),
    AF11(10, "AF11"),
    DSCP11(11, "11"),
    AF12(12, "AF12"),
    DSCP13(13, "13"),
    AF13(14, "AF13"),
    DSCP15(15, "15"),
    CS2(16, "CS2"),
    DSCP17(17, "17"),
    AF21(18, "AF21"),
    DSCP19(19, "19"),
    AF22(20, "AF22"),
    DSCP21(21, "21"),
    AF23(22, "AF23"),
    DSCP23(23, "23"),
    CS3(24, "CS3"),
    DSCP25(25, "25"),
    AF31(26, "AF31"),
    DSCP27(27, "27"),
    AF32(28, "AF32"),
    DSCP29(29, "29"),
    AF33(30, "AF33"),
    DSCP31(31, "31"),
    CS4(32, "CS4"),
    DSCP33(33, "33"),
    AF41(34, "AF41"),
    DSCP35(35, "35"),
    AF42(36, "AF42"),
    DSCP37(37, "37"),
    AF43(38, "AF43"),
    DSCP39(39, "39"),
    CS5(40, "CS5"),
    DSCP41(41, "41"),
    DSCP42(42, "42"),
    DSCP43(43, "43"),
    DSCP44(44, "44"),
    DSCP45(45, "45"),
    EF(46, "EF"),
    DSCP47(47, "47"),
    CS6(48, "CS6"),
    DSCP49(49, "49"),
    DSCP50(50, "50"),
    DSCP51(51, "51"),
    DSCP52(52, "52"),
    DSCP53(53, "53"),
    DSCP54(54, "54"),
    DSCP55(55, "55"),
    CS7(56, "CS7"),
    DSCP57(57, "57"),
    DSCP58(58, "58"),
    DSCP59(59, "59"),
    DSCP60(60, "60"),
    DSCP61(61, "61"),
    DSCP62(62, "62"),
    DSCP63(63, "63");

    private final int value;
    // This field is separate from Enum.name(): for DEFAULT it holds "default", while name()
    // returns "DEFAULT".
    private final String name;

    DSCPType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    public String description()
    {
        return name;
    }

    // Linear scan over the 64 constants; any value outside 0 to 63 returns null.
    public static DSCPType getTypeByValue(int value) {
        for (DSCPType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }

    // Integer.parseInt throws NumberFormatException for null or non-numeric text such as "AF11";
    // labels are looked up through getTypeByName instead.
    public static DSCPType getTypeByValue(String value) {
        return getTypeByValue(Integer.parseInt(value));
    }

    // Case-insensitive label match: "ef" gives EF, but "46" returns null because EF's label is not
    // its number; null also returns null.
    public static DSCPType getTypeByName(String description) {
        for (DSCPType t : values()) {
            if (t.name.equalsIgnoreCase(description)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        // Number and label are compared as text: 46 gives "46 (EF)", 0 gives "0 (default)", and 5
        // stays "5" because its label equals its number.
        String stringValue = ""+value;
        if(!stringValue.equals(name))
            return stringValue+" ("+name+")";
        return stringValue;
    }
}
