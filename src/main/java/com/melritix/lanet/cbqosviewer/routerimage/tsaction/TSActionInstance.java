/*
 * Represents one runtime occurrence of a traffic-shaping action under a class map, identified by
 * an ObjectIndex. It links the shared TSAction configuration with its own TSActionStats.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TSActionInstance extends RouterInstanceObject<TSAction, TSActionStats> {

    private static final long serialVersionUID = 6433762029271765679L;

    private static final Logger LOGGER = LogManager.getLogger();

    public TSActionInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
        // The configuration is looked up by configIndex in the router's TSActions set, which
        // returns null when no matching action has been added yet. The instance and its stats each
        // get their own InstanceIdentifier, built from the same objectIndex and the TS_ACTION
        // type.
        super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.TS_ACTION), cmi, router.getTSActions().getTSAction(configIndex), new TSActionStats(
                new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.TS_ACTION)));
    }

    @Override
    public ClassMapInstance getParent() {
        // Casts the inherited parent, so this throws ClassCastException if parent holds anything
        // other than a ClassMapInstance.
        return (ClassMapInstance) parent;
    }

    public ClassMapInstance getClassMap() {
        return getParent();
    }
}
