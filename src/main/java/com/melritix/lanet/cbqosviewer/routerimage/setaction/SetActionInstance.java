/*
 * Ties one set action configuration to the class map instance it is applied in, identified by an
 * object index. The constructor looks up the configuration by config index, then builds an
 * identifier and a SetActionStats that share the same object index and SET_ACTION type.
 */
package com.melritix.lanet.cbqosviewer.routerimage.setaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

public class SetActionInstance extends RouterInstanceObject<SetAction, SetActionStats> {

	private static final long serialVersionUID = 7250055880235419580L;

	public SetActionInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
		// If the router's set has no SetAction with that config index, getSetAction returns null,
		// and that null is passed on as the configuration.
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.SET_ACTION), cmi,
				router.getSetActions().getSetAction(configIndex),
				new SetActionStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.SET_ACTION)));
	}

	@Override
	public ClassMapInstance getParent() {
		return (ClassMapInstance) parent;
	}

	public ClassMapInstance getClassMap() {
		return getParent();
	}
}
