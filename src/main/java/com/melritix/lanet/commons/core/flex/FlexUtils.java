package com.melritix.lanet.commons.core.flex;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FlexUtils {

    /**
     * If infoElement can be found in SnmpInfoElements it is returned. Otherwise null is returned.
     *
     * @param elementId id
     * @return info element or null
     */
    public static InfoElement<?> readInfoElement(InfoElementId elementId) {
        // Only the SNMP element map is looked up, so an id from any other element set gives null.
        return SnmpInfoElements.getInfoElementMap().get(elementId);
    }
}
