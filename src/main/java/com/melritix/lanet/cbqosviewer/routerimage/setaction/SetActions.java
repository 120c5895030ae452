/*
 * Holds the set action configurations of one router and discovers them over SNMP.
 * retrieveAllSetActions queues a task that walks the feature column of the set configuration
 * table, creates a SetAction for each row found and adds it to this set. getSetAction later finds
 * entries by config index, so an instance built before discovery has added its row receives null.
 */
package com.melritix.lanet.cbqosviewer.routerimage.setaction;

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

public class SetActions extends RouterConfigurationSet<SetAction> {

	private static final long serialVersionUID = 5791195201888375064L;

	public SetActions(Router router) {
		super(router);
	}

	public void retrieveAllSetActions() {

		router.submitSnmpTask(new SnmpRetrieveTask<SetActions>(this) {

			@Override
			public void run(SnmpTarget target) throws Exception {
				Oid baseOid = CiscoClassBasedQosMib.cbQosSetCfgFeature.getOid();
				target.setOid(baseOid);
				// The walk asks for up to 50 repetitions per request and treats no OID as a
				// non-repeater.
				target.setMaxRepetitions(50);
				target.setNonRepeaters(0);
				try {
					List<SnmpVarBind> snmpResults = target.getColumn();

					for (SnmpVarBind varBind : snmpResults) {
						// The last sub-identifier of each returned OID is the row's config index.
						// For example, a reply OID ending in .5 yields ConfigIndex "5".
						final int configIndex = varBind.getOid().last();
						SetAction setAction = new SetAction(SetActions.this.router,
								new ConfigIndex(String.valueOf(configIndex)));
						setAction.addToTable();
					}
				} catch (SnmpException se) {
					throw new Exception("Unable to retrieve all police actions", se);
				}
			}
		});

	}

	public SetAction getSetAction(ConfigIndex configIndex) {
		for (int i = 0; i < size(); i++) {
			SetAction setAction = get(i);
			if (setAction.getConfigIndex().equals(configIndex)) {
				return setAction;
			}
		}
		return null;
	}
}
