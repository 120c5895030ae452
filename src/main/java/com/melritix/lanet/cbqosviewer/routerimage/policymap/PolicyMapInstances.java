/*
 * Router-wide set of policy map instances with two package-private lookups. Each lookup is a
 * linear scan that returns the first match or null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class PolicyMapInstances extends RouterInstanceSet<PolicyMapInstance> {

    private static final long serialVersionUID = -5294813251092830814L;

    public PolicyMapInstances(Router router) {
        super(router);
    }

    PolicyMapInstance getPolicyMapInstance(ObjectIndex objectIndex) {
        for (int i = 0; i < this.size(); i++) {
            PolicyMapInstance policyMapInstance = this.get(i);

            if (policyMapInstance.getObjectIndex().equals(objectIndex)) {
                return policyMapInstance;
            }
        }

        return null;
    }

    /**
     * Both the policy map name and the enclosing interface's name must match. The interface name
     * comes from getInter, which climbs through nested parents.
     */
    PolicyMapInstance getPolicyMapInstance(String name, String routerInterface) {
        for (int i = 0; i < this.size(); i++) {
            PolicyMapInstance policyMapInstance = this.get(i);

            if (policyMapInstance.getPolicyMapName().equals(name) && policyMapInstance.getInterfaceName().equals(routerInterface)) {
                return policyMapInstance;
            }
        }
        return null;
    }
}
