/*
 * Maps named DSCP codepoints to their integer values and back. Each constant carries its value,
 * and lookups by value or by display name scan values() in declaration order. The getEnum methods
 * wrap the matching OrNull variants and turn a null result into an IllegalArgumentException.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.ip.port.Dscp;

/** Standard DSCP values */
public enum StandardDscp implements Labeled {
    /**
     * Constants are listed by family (CS, then AF, then EF), not in numeric order. All 21 values
     * are distinct, so a lookup by value finds at most one constant.
     */
    BE(0), CS1(8), CS2(16), CS3(24), CS4(32), CS5(40), CS6(48), CS7(56), AF11(10), AF12(12), AF13(14), AF21(18), AF22(
        20), AF23(22), AF31(26), AF32(28), AF33(30), AF41(34), AF42(36), AF43(38), EF(46);

    private int value;

    private StandardDscp(int value) {
        this.value = value;
    }

    /** returns the Dscp entry at this value */
    public Dscp getDscp() {
        // Uses the value as the index into the list from Dscp.values(); for example, AF41 reads
        // index 34.
        return Dscp.values().get(value);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String getDisplayName() {
        // The display name is the constant name, so lookups match strings such as "AF41".
        return name();
    }

    public static StandardDscp getEnumForValue(int value) {
        StandardDscp standardDscp = getEnumOrNullForValue(value);
        if (standardDscp != null) return standardDscp;
        throw new IllegalArgumentException("No StandardDscp with value: " + value);
    }

    public static StandardDscp getEnumOrNullForValue(int value) {
        for (StandardDscp standardDscp : values()) {
            if (standardDscp.getValue() == value) return standardDscp;
        }
        return null;
    }

    public static StandardDscp getEnumForDisplayName(String displayName) {
        // This is case-sensitive: "ef" throws here, while "EF" returns EF.
        return getEnumForDisplayName(displayName, false);
    }

    public static StandardDscp getEnumOrNullForDisplayName(String displayName, boolean ignoreCase) {
        for (StandardDscp standardDscp : values()) {
            String name = standardDscp.getDisplayName();
            // A null displayName matches nothing, because equals and equalsIgnoreCase both return
            // false for null. The method then returns null.
            if (ignoreCase ? name.equalsIgnoreCase(displayName) : name.equals(displayName)) {
                return standardDscp;
            }
        }
        return null;
    }

    public static StandardDscp getEnumForDisplayName(String displayName, boolean ignoreCase) {
        StandardDscp standardDscp = getEnumOrNullForDisplayName(displayName, ignoreCase);
        if (standardDscp != null) return standardDscp;
        throw new IllegalArgumentException("No StandardDscp with display name: " + displayName);
    }
}
