/*
 * Represents an IP protocol number from 0 to 255, paired with a StandardIpProtocol constant where
 * one exists so it can show a readable name. A static block pre-builds one instance per number,
 * and forValue and valueOf hand out those shared instances; the first throws and the second
 * returns null for numbers outside 0 to 255. The public constructors still create separate
 * instances, so comparisons must use equals, which looks only at the number.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpProtocol implements Labeled, Serializable
{
    /**
     * Must stay declared above the static block: that block runs the constructor, which validates
     * against this field, and static initializers run in textual order, so moving it below would
     * leave it null during that loop.
     */
    private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<Integer>(0, 255);

    private static final ImmutableList<IpProtocol> VALUES;

    static
    {
        ImmutableListBuilder<IpProtocol> values = new ImmutableListBuilder<IpProtocol>(256);
        for (int i = 0; i < 256; i++)
            values.add(new IpProtocol(i));

        VALUES = values.freeze();
    }

    private final int value;
    private final StandardIpProtocol standardIpProtocol;


    // ------------------------------------------------------------ static creation

    public static IpProtocol forValue(int value)
    {
        // VALUES holds exactly 256 entries indexed by protocol number, so the index equals the
        // value; for example, 6 returns the cached instance built for 6.
        if (value >= 0 && value < VALUES.size())
            return VALUES.get(value);
        else
            throw new IllegalArgumentException("not a valid ip protocol value: " + value);
    }

    public static List<IpProtocol> values()
    {
        return VALUES;
    }

    public static RangeValidator<Integer> getValueValidator()
    {
        return VALUE_VALIDATOR;
    }


    // ------------------------------------------------------------ modifiers

    public IpProtocol(int value)
    {
        ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);

        this.value = value;
        // Null when the number has no standard constant; getDisplayName then falls back to the
        // decimal text of the number.
        this.standardIpProtocol = StandardIpProtocol.getEnumOrNullForValue(value);
    }

    public IpProtocol(IpProtocol o)
    {
        this.value = o.value;
        this.standardIpProtocol = o.standardIpProtocol;
    }


    // ------------------------------------------------------------ instance methods

    public int getValue()
    {
        return this.value;
    }

    @Override
    public String getDisplayName()
    {
        return this.standardIpProtocol != null ? this.standardIpProtocol.getDisplayName() : String.valueOf(this.value);
    }

    public StandardIpProtocol getStandardIpProtocol()
    {
        return this.standardIpProtocol;
    }


    // ------------------------------------------------------------ object overrides

    @Override
    public String toString()
    {
        return "IpProtocol[value=" + this.value + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else
            return (o instanceof IpProtocol && ((IpProtocol) o).value == this.value);
    }

    @Override
    public int hashCode()
    {
        return this.value;
    }

	/**
	 * Gets an IpProtocol instance with the specified IP protocol number.
	 *
	 * @param protocolNumber An 8-bit IP protocol number (0 - 255).
	 * @return An IpProtocol instance with the specified IP protocol number.
	 */
	public static IpProtocol valueOf(int protocolNumber)
    {
        if (protocolNumber >=0 && protocolNumber <=255)
            return VALUES.get(protocolNumber);
        else
            return null;
    }


}
