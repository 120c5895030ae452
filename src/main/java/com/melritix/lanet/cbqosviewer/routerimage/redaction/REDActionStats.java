/*
 * Stats holder for a RED action instance, created with its InstanceIdentifier.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

public class REDActionStats extends RouterStatsObject {

	public REDActionStats(InstanceIdentifier identifier) {
		super(identifier);
	}

	@Override
	public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
		// Each call builds a new task bound to this stats object.
		return new SnmpRetrieveTask<RouterStatsObject>(this) {

			@Override
			public void run(SnmpTarget target) throws Exception {

			}
		};
	}
}
