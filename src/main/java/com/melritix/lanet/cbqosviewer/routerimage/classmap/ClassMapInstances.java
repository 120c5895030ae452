/*
 * Keeps a router's class-map instances and finds one by object index or by the name of the policy
 * map above it. Each lookup is a linear scan that returns the first match or null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class ClassMapInstances extends RouterInstanceSet<ClassMapInstance>{

	private static final long serialVersionUID = 8425359834694862006L;

	public ClassMapInstances(Router router) {
		super(router);
	}

	ClassMapInstance getClassMapInstance(ObjectIndex objectIndex) {
		for (int i = 0; i < this.size(); i++) {
			ClassMapInstance classMapInstance = this.get(i);
			if (classMapInstance.getObjectIndex().equals(objectIndex)) {
				return classMapInstance;
			}
		}
		return null;
	}

	public ClassMapInstance getClassMapInstancebyPMName(String policyMapName)
	{
		for (int i = 0; i < this.size(); i++) {
			ClassMapInstance classMapInstance = this.get(i);
			// The name comes from walking each instance's parent chain to its policy map.
			if (classMapInstance.getPolicyMapName().equals(policyMapName))
				return classMapInstance;
		}
		return null;
	}
	
}
