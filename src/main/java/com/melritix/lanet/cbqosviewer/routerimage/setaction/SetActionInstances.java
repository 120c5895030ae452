/*
 * Holds a router's set action instances and finds one by object index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.setaction;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class SetActionInstances extends RouterInstanceSet<SetActionInstance> {

	private static final long serialVersionUID = -5976213005298404822L;

	public SetActionInstances(Router router) {
		super(router);
	}

	SetActionInstance getSetActionInstance(ObjectIndex objectIndex) {
		// Scans by position and returns the first instance with an equal object index, or null
		// when none matches.
		for (int i = 0; i < size(); i++) {
			SetActionInstance setActionInstance = get(i);
			if (setActionInstance.getObjectIndex().equals(objectIndex)) {
				return setActionInstance;
			}
		}
		return null;
	}
}
