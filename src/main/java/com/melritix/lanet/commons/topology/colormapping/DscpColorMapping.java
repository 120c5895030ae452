/*
 * Color rule that matches one exact DSCP value by equality.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.awt.Color;
import java.io.Serializable;

@SuppressWarnings("serial")
public class DscpColorMapping extends AbstractColorMapping<Dscp, Dscp> implements Serializable {
    public DscpColorMapping(Dscp dscpValue, Color color) {
        super(ColorMappingType.DSCP, dscpValue, color);
    }

    @Override
    public boolean matches(Dscp dscpValue) {
        // A null input or a mapping without a value never matches, instead of throwing.
        if (dscpValue == null)
            return false;

        if (!hasValue())
            return false;

        return dscpValue.equals(getValue());
    }
}
