/*
 * Serializable event carrying colors keyed by name, returned by ColorsService.loadColors and
 * passed to ColorChangeListener.
 */
package com.melritix.lanet.commons.core.colors;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Map;

public class ColorChangeEvent implements Serializable {

    private final Map<String, LiveActionColor> colorsMap;

    public ColorChangeEvent(Map<String, LiveActionColor> colorsMap) {

        ValidationUtils.checkNull(colorsMap);

        // The map reference is kept as passed, so later changes to that map show through the
        // event.
        this.colorsMap = colorsMap;

    }

    public Map<String, LiveActionColor> getColorsMap() {

        return colorsMap;

    }

}
