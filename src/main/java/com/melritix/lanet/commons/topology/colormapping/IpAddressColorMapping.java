/*
 * Color rule that matches a source and destination address pair against an address range, checking
 * the endpoint chosen by its direction.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.awt.Color;
import java.io.Serializable;

@SuppressWarnings("serial")
public class IpAddressColorMapping extends AbstractColorMapping<IpAddressRange, ImmutablePair<IpAddress, IpAddress>> implements Serializable {

    /**
     * Not null-checked; a null direction makes matches throw NullPointerException at the switch.
     */
    private AttributeDirection direction;

    public IpAddressColorMapping(IpAddressRange addressRange, AttributeDirection direction, Color color) {
        super(ColorMappingType.IP_ADDRESS, addressRange, color);
        this.direction = direction;
    }

    @Override
    public boolean matches(ImmutablePair<IpAddress, IpAddress> addresses) {

        IpAddressRange addressRangeValue = getValue();

        // The pair and both addresses are validated before the range check, so null input throws
        // even when this mapping has no range.
        if (addresses == null)
            throw new IllegalArgumentException("addresses are null");
        IpAddress sourceAddress = addresses.getFirst();
        IpAddress dstAddress = addresses.getSecond();

        if (sourceAddress == null)
            throw new IllegalArgumentException("sourceAddress is null");

        if (dstAddress == null)
            throw new IllegalArgumentException("destinationAddress is null");

        if (addressRangeValue == null)
            return false;

        switch (direction) {
            case SOURCE:
                return addressRangeValue.isValueInRange(sourceAddress);
            case DESTINATION:
                return addressRangeValue.isValueInRange(dstAddress);
            case BOTH:
                return addressRangeValue.isValueInRange(sourceAddress) || addressRangeValue.isValueInRange(dstAddress);
            // Reached only by a direction constant without its own case.
            default:
                throw new IllegalArgumentException("cannot match on unsupported attribute direction");
        }
    }

    public AttributeDirection getDirection() {
        return direction;
    }
}
