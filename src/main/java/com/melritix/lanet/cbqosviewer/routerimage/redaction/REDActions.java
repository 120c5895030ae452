/*
 * Holds the RED action configurations of one router and discovers them over SNMP.
 * retrieveAllREDActions queues a task that walks one column of the RED configuration table,
 * creates a REDAction for each row found and adds it to this set. getREDAction later finds entries
 * by config index, so an instance built before discovery has added its row receives null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class REDActions extends RouterConfigurationSet<REDAction> {

	private static final long serialVersionUID = 5791195201888375064L;

	public REDActions(Router router) {
		super(router);
	}

	public void retrieveAllREDActions() {

		router.submitSnmpTask(new SnmpRetrieveTask<REDActions>(this) {

			@Override
			public void run(SnmpTarget target) throws Exception {
				Oid baseOid = CiscoClassBasedQosMib.cbQosREDCfgExponWeight.getOid();
				target.setOid(baseOid);
				// The walk asks for up to 50 repetitions per request and treats no OID as a
				// non-repeater.
				target.setMaxRepetitions(50);
				target.setNonRepeaters(0);
				try {
					List<SnmpVarBind> snmpResults = target.getColumn();

					for (SnmpVarBind varBind : snmpResults) {
						// The last sub-identifier of each returned OID is the row's config index.
						// For example, a reply OID ending in .12 yields ConfigIndex "12".
						final int configIndex = varBind.getOid().last();
						REDAction redAction = new REDAction(REDActions.this.router,
								new ConfigIndex(String.valueOf(configIndex)));
						redAction.addToTable();
					}
				} catch (SnmpException se) {
					throw new Exception("Unable to retrieve all police actions", se);
				}
			}
		});
	}

	public REDAction getREDAction(ConfigIndex configIndex) {
		for (int i = 0; i < size(); i++) {
			REDAction redAction = get(i);
			if (redAction.getConfigIndex().equals(configIndex)) {
				return redAction;
			}
		}
		return null;
	}
}
