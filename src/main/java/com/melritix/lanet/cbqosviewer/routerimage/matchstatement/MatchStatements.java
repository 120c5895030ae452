/*
 * Holds the router's match statements and fills itself by walking one MIB column.
 * retrieveAllMatchStatements only creates an object per row index. Each statement's name and flag
 * are fetched separately by its own retrieveInfo, and getMatchStatement resolves a configuration
 * index to its object.
 */
package com.melritix.lanet.cbqosviewer.routerimage.matchstatement;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class MatchStatements extends RouterConfigurationSet<MatchStatement> {
	
	private static final long serialVersionUID = 9102232786229586103L;

	/**
	 * Public Constructor
	 * @param router Router Object
	 */
	public MatchStatements(Router router) {
		super(router);
	}

	/**
	 * Retrieves all the MatchStatements
	 */
	public void retrieveAllMatchStatements() {
		router.submitSnmpTask(new SnmpRetrieveTask<MatchStatements>(this) {
			
			@Override
			public void run(SnmpTarget target) throws Exception {
				Oid baseOid = CiscoClassBasedQosMib.cbQosMatchStmtName.getOid();

				target.setOid(baseOid);
				// Bulk settings for the column walk: up to 50 rows per request and no
				// non-repeating variables.
				target.setMaxRepetitions(50);
				target.setNonRepeaters(0);

				List<SnmpVarBind> snmpResults = target.getColumn();

				// The last sub-identifier of each returned OID is the configuration index, and the
				// name values are not used here, e.g. a row ending in .2051 yields ConfigIndex
				// "2051".
				for (SnmpVarBind varBind : snmpResults) {
					// Configuration Index.
					int cfgIndex = varBind.getOid().last();
					MatchStatement match = new MatchStatement(router, new ConfigIndex(String.valueOf(cfgIndex)));
					
					match.addToTable();
				}
			}
		});
	}
	/**
	 * Returns an element in the collection of MatchStatements into account configIndex
	 *
	 * @param configIndex Configuration Index
	 * @return			MatchStatement | null
	 */
	public MatchStatement getMatchStatement(ConfigIndex configIndex) {
		
		// Linear search by ConfigIndex equality returns the first match, or null when no statement
		// with that index is in the set.
		for (int i = 0; i < this.size(); i++) {
			
			MatchStatement match = this.get(i);
			
			if (match.getConfigIndex().equals(configIndex)) {
				return match;
			}
		}
		// not found
		return null;
	}
}
