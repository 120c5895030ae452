/*
 * Keeps a router's police-action instances and finds one by its object index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class PoliceActionInstances extends RouterInstanceSet<PoliceActionInstance> {
    private static final long serialVersionUID = -5976213005298404822L;

    public PoliceActionInstances(Router router) {
        super(router);
    }

    /**
     * Scans the set in order and returns the first instance whose object index equals the
     * argument, or null if none matches. It is package-private, so only code in this package can
     * call it. With three entries and no match, all three are compared before null is returned.
     */
    PoliceActionInstance getPoliceActionInstance(ObjectIndex objectIndex) {
        for (int i = 0; i < this.size(); i++) {
            PoliceActionInstance policeActionInstance = get(i);
            if (policeActionInstance.getObjectIndex().equals(objectIndex)) {
                return policeActionInstance;
            }
        }
        return null;
    }

}
