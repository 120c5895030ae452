/*
 * Holds a router's RED action instances and finds one by object index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class REDActionInstances extends RouterInstanceSet<REDActionInstance> {

	private static final long serialVersionUID = -5976213005298404822L;

	public REDActionInstances(Router router) {
		super(router);
	}

	REDActionInstance getREDActionInstance(ObjectIndex objectIndex) {
		// Scans by position and returns the first instance with an equal object index, or null
		// when none matches.
		for (int i = 0; i < size(); i++) {
			REDActionInstance redActionInstance = get(i);
			if (redActionInstance.getObjectIndex().equals(objectIndex)) {
				return redActionInstance;
			}
		}
		return null;
	}
}
