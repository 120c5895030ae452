/*
 * Links one match statement to the class-map instance it sits under, with a stats object for its
 * counters. Both constructors build the same identifier from the object index and look up the
 * statement in the router's set by configuration index. They differ only in whether the parent is
 * found by class index or passed in.
 */
package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;

public class MatchStatementInstance extends RouterInstanceObject<MatchStatement, MatchStatementStats> {
	
	private static final long serialVersionUID = -8950341759433371947L;
	/**
	 * Public Constructor
	 * 
	 * @param router
	 * @param classIndex
	 * @param configIndex
	 * @param objectIndex
	 */
	public MatchStatementInstance(Router router, ObjectIndex classIndex, ConfigIndex configIndex, ObjectIndex objectIndex) {
		// The statement lookup returns null when no statement with that configuration index is in
		// the router's set, so that set must be filled before instances are built.
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.MATCH_STATEMENT),
				router.getClassMapInstances().get(classIndex), 
				router.getMatchStatements().getMatchStatement(configIndex),
				new MatchStatementStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.MATCH_STATEMENT)));
	}
	/**
	 * Public Constructor
	 * 
	 * @param router			Router Object
	 * @param cmi				ClassMapInstance
	 * @param configIndex		cbQosConfigIndex
	 * @param objectIndex		ObjectIndex 	
	 */
	public MatchStatementInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.MATCH_STATEMENT),
				cmi, 
				router.getMatchStatements().getMatchStatement(configIndex),
				new MatchStatementStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.MATCH_STATEMENT)));
	}
	/**
	 * Returns the name of the MatchStatement 
	 * @return
	 */
	public String getMatchStatementName() {
		return getConfigObject().getName().toString();
	}
	@Override
	public ClassMapInstance getParent() {
		// The cast relies on the parent given to the constructor being a ClassMapInstance.
		return (ClassMapInstance)parent;
	}
	@Override
	public String toString() {
		// Gives quoted statement name, arrow, parent class-map name, comma, object index, e.g.
		// "voip"->gold,1037 when those parts print as voip, gold and 1037.
		return "\""+ this.getMatchStatementName() + "\"->" + this.getParent().getConfigObject().getName() + "," + instanceIdentifier.getObjectIndex();
	}
}
