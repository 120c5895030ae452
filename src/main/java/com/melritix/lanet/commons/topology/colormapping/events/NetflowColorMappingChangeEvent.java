/*
 * Event object that carries a NetflowColorMappings value from a source to
 * NetflowColorMappingChangeListener implementations. The constructor passes the mappings through
 * ValidationUtils.checkNull before storing them in a final field.
 */
package com.melritix.lanet.commons.topology.colormapping.events;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;

import java.util.EventObject;

public class NetflowColorMappingChangeEvent extends EventObject {

    private final NetflowColorMappings colorMappings;

    public NetflowColorMappingChangeEvent(Object source, NetflowColorMappings colorMappings) {
        super(source);
        ValidationUtils.checkNull(colorMappings);
        this.colorMappings = colorMappings;
    }

    public NetflowColorMappings getColorMappings() {
        return colorMappings;
    }
}
