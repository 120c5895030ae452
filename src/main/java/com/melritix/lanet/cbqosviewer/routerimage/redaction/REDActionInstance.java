/*
 * Ties one RED action configuration to the class map instance it is applied in, identified by an
 * object index. The constructor looks up the configuration by config index, then builds an
 * identifier and a REDActionStats that share the same object index and RED_ACTION type.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

public class REDActionInstance extends RouterInstanceObject<REDAction, REDActionStats> {

	private static final long serialVersionUID = -4159464446875795746L;

	public REDActionInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
		// If the router's set has no REDAction with that config index, getREDAction returns null,
		// and that null is passed on as the configuration.
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.RED_ACTION), cmi,
				router.getREDActions().getREDAction(configIndex),
				new REDActionStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.RED_ACTION)));
	}

	@Override
	public ClassMapInstance getParent() {
		return (ClassMapInstance) parent;
	}

	public ClassMapInstance getClassMap() {
		return getParent();
	}
}
