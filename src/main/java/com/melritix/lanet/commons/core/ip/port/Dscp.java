/*
 * Models a DSCP code point from 0 to 63, paired with the StandardDscp constant looked up for that
 * value, or null if none. All 64 instances are built once at class load, and forValue and values
 * hand out those shared objects. The public constructor makes fresh objects that still compare
 * equal to them. translateTOSByteToName turns a decimal ToS byte string into a display name by
 * shifting off the two low bits.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.domain.ip.StandardDscp;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class Dscp implements Labeled, Comparable<Dscp>, Serializable
{
    /**
     * Must stay declared above the static block: the constructor validates with it while VALUES is
     * being built, and a later declaration would still be null at that point.
     */
    private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<Integer>(0, 63);

    private static final ImmutableList<Dscp> VALUES;
    static
    {
        ImmutableListBuilder<Dscp> values = new ImmutableListBuilder<Dscp>(64);
        // Index i holds value i, which forValue and translateTOSByteToName rely on when they index
        // the list directly.
        for(int i=0;i<64;i++)
            values.add(new Dscp(i));

        VALUES = values.freeze();
    }

    public static Dscp forValue(int value) throws IllegalArgumentException
    {
        // The bounds come from the list size, 64, so the accepted values are 0 through 63,
        // matching the validator.
        if(value < 0 || value >= VALUES.size())
        {
            throw new IllegalArgumentException("not a valid dscp value: " + value);
        }

        return VALUES.get(value);
    }

    public static List<Dscp> values()
    {
        return VALUES;
    }

    public static RangeValidator<Integer> getValueValidator()
    {
        return VALUE_VALIDATOR;
    }

    /**
     * translates a decimal ToS byte string to a dscp display name (the input string if it cannot be translated)
     */
    public static String translateTOSByteToName(String tosString)
    {
        try
        {
            // Shifting right by two drops the ToS low bits: "184" becomes 46, and that entry's
            // display name is returned. A non-numeric or null string throws, and the catch returns
            // the input unchanged.
            int shifted = Integer.parseInt(tosString) >> 2;

            Dscp dscp = values().get(shifted);
            return dscp.getDisplayName();
        }
        catch (Exception ex)
        {
            return tosString;
        }
    }

    private final int value;
    private final StandardDscp standardDscp;

    public Dscp(int value)
    {
        ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);
        this.value = value;
        // A value with no standard constant stores null, which getDisplayName and toString both
        // handle.
        this.standardDscp = StandardDscp.getEnumOrNullForValue(value);
    }

    public int getValue()
    {
        return this.value;
    }

    @Override
    public String getDisplayName()
    {
        // With a standard constant the text is the number followed by that constant in
        // parentheses; without one it is just the number, e.g. "7".
        return this.standardDscp != null ? value + " (" + this.standardDscp + ")" : String.valueOf(value);
    }

    public StandardDscp getStandardDscp()
    {
        return this.standardDscp;
    }

    @Override
    public String toString() {
        return "Dscp[value=" + value + ",standardDscp=" + standardDscp + "]";
    }

    @Override
    public boolean equals(Object o) {
        if(this == o)
        {
            return true;
        }

        if(!(o instanceof Dscp))
        {
            return false;
        }

        Dscp dscp = (Dscp)o;
        return this.value == dscp.value && Objects.equals(this.standardDscp, dscp.standardDscp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value,standardDscp);
    }

    /**
     * compares in numeric order
     */
    @Override
    public int compareTo(Dscp o)
    {
        if (o != null)
        {

            if (value == o.getValue())
            {
                return 0;
            }
            if (value > o.getValue())
            {
                return 1;
            }
            if (value < o.getValue())
            {
                return -1;
            }
            return 0;
        }
        else
        {
            // This instance compares greater than null, so a null sorts before every Dscp.
            return 1;
        }
    }
}
