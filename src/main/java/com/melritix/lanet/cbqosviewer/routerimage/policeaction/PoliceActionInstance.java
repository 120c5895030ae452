/*
 * Ties one police-action occurrence under a class-map instance to its shared PoliceAction
 * configuration and to its own PoliceActionStats. The constructor looks up the configuration in
 * the router's police-action table by config index. Both the instance and its stats are identified
 * by the object index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

public class PoliceActionInstance extends RouterInstanceObject<PoliceAction, PoliceActionStats> {
    private static final long serialVersionUID = -595997481012396821L;

    public PoliceActionInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex,
            ObjectIndex objectIndex) {
        // Two separate InstanceIdentifier objects with the same values are built from the same
        // object index: one for this instance and one for the stats holder.
        super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICE_ACTION), cmi,
                router.getPoliceActions().getPoliceAction(configIndex), new PoliceActionStats(
                        new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICE_ACTION)));
    }

    public PoliceAction getPoliceAction() {
        return configObject;
    }

    @Override
    public ClassMapInstance getParent() {
        // The constructor passes a ClassMapInstance as the parent. The cast throws
        // ClassCastException if parent holds any other type.
        return (ClassMapInstance) parent;
    }

}
