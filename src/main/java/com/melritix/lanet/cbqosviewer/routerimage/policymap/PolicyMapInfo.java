/*
 * Holds the name and description read for one policy map. Each is a MibViewerValue that starts as
 * NOT_RETRIEVED and is replaced by PolicyMap's SNMP response processor through the setters.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;

public class PolicyMapInfo implements RouterInfoObject {

    /**
     * implementation of policy map exposed info
     */

    private static final long serialVersionUID = -4094668144000330109L;

    private MibViewerValue<String> name;
    private MibViewerValue<String> description;

    /**
     * Both values start as the not-retrieved marker so callers can read them before the SNMP
     * response arrives.
     */
    public PolicyMapInfo() {
        name = MibViewerValue.NOT_RETRIEVED;
        description = MibViewerValue.NOT_RETRIEVED;
    }

    public MibViewerValue<String> getDescription() {
        return description;
    }

    public void setDescription(MibViewerValue<String> desc) {
        description = desc;
    }

    public MibViewerValue<String> getName() {
        return name;
    }

    public void setName(MibViewerValue<String> value) {
        name = value;
    }

}
