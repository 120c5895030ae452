package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceSet;

public class MatchStatementInstances extends RouterInstanceSet<MatchStatementInstance> {
	
	private static final long serialVersionUID = 1064748170024070924L;

	/**
	 * Public constructor
	 * @param router
	 */
	public MatchStatementInstances(Router router) {
		super(router);
	}
	/**
	 * Returns From collection of MatchStatementInstances, which has cbQosObjectIndex=objectIndex
	 * @param objectIndex	Index for match statement
	 * @return				MatchStatementInstance | null
	 */
	MatchStatementInstance getMatchStatementInstance(ObjectIndex objectIndex) {

		// This is a linear scan. When object indices repeat, the first match wins, and it returns
		// null when none matches.
		for (int i = 0; i < this.size(); i++) {
			MatchStatementInstance matchInstance = this.get(i);
			if (matchInstance.getObjectIndex().equals(objectIndex)) {
				return matchInstance;
			}
		}
		// Not found
		return null;
	}
}
