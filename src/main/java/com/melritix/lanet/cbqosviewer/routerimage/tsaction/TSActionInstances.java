/*
 * Keeps the router's TSActionInstance objects and finds one by its ObjectIndex.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class TSActionInstances extends RouterInstanceSet<TSActionInstance> {

    private static final long serialVersionUID = -5976213005298404822L;

    public TSActionInstances(Router router) {
        super(router);
    }

    TSActionInstance getTSActionInstance(ObjectIndex objectIndex) {
        // A linear scan that returns the first instance whose object index equals the argument. It
        // returns null if none matches or the set is empty.
        for (int i = 0; i < size(); i++) {
            TSActionInstance tsActionInstance = get(i);
            if (tsActionInstance.getObjectIndex().equals(objectIndex)) {
                return tsActionInstance;
            }
        }

        return null;
    }

}
