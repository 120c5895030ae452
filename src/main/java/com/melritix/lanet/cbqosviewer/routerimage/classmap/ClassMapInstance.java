/*
 * Represents one class map occurrence in the router's QoS tree, tied to an object index, a shared
 * ClassMap config object and its own ClassMapStats. Its parent is a policy-map or match-statement
 * instance, and walking the parent chain finds the policy map whose name it reports.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMapInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClassMapInstance extends RouterInstanceObject<ClassMap, ClassMapStats>{

	private static final long serialVersionUID = 2514485962201825341L;
	private static final Logger LOGGER = LogManager.getLogger();

	public ClassMapInstance(Router router, PolicyMapInstance pmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
		// Instance and stats get separate identifiers built from the same object index. The config
		// lookup yields null unless that config index is already in the router's class-map set.
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.CLASS_MAP), pmi, router.getClassMaps().getClassMap(configIndex),  new ClassMapStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.CLASS_MAP)));
	}

	public ClassMapInstance(Router router, MatchStatementInstance msi, ConfigIndex configIndex, ObjectIndex objectIndex) {
		super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.CLASS_MAP), msi, router.getClassMaps().getClassMap(configIndex),  new ClassMapStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.CLASS_MAP)));
	}

	
	public String getPolicyMapName() {
		return getParentPolicyMap().getConfigObject().getName();
	}
	
	public RouterInstanceObject<?,?> getParent() {
		return this.parent;
	}
	
	public MatchStatementInstance getParentMatchStatement() {
		// The cast throws unless the parent is a match-statement instance.
		return (MatchStatementInstance)this.parent;
	}
	
	public PolicyMapInstance getParentPolicyMap() {
		RouterInstanceObject<?,?> instance_parent = this.parent;
		while (instance_parent != null) {
			// Policy-map instances whose own parent is a class-map instance are skipped: in the
			// chain this → A(policy, parent X) → X(class map) → B(policy, no parent), B is
			// returned.
			if (instance_parent instanceof PolicyMapInstance && (!(instance_parent.getParent() instanceof ClassMapInstance))) return (PolicyMapInstance)instance_parent;
			instance_parent = instance_parent.getParent();
		}
		return null;
	}
	
	
	public String toString() {
		
		if (this.getParent() == null)
		{
			return this.getConfigObject().getName().toString();
		}
		else if (this.getParent() instanceof PolicyMapInstance)
		{
			// Only a policy-map parent adds the arrow, the parent's policy-map name and the object
			// index.
			return this.getConfigObject().getName().toString() + "->" + ((PolicyMapInstance)this.getParent()).getPolicyMapName() + "," + instanceIdentifier.getObjectIndex();
		}
		else
			return this.getConfigObject().getName().toString();
		
		
	}
	
}
