/*
 * Models one RED action configuration row of a router, keyed by config index, and loads its
 * settings over SNMP into a REDActionInfo. The constructor binds the object to the router's
 * REDActions set and to a fresh info object, and addToTable adds it to that set. retrieveInfo
 * queues one task that asks for four columns of the row, and the callback stores the replies by
 * position.
 */
package com.melritix.lanet.cbqosviewer.routerimage.redaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class REDAction extends RouterConfigurationObject<REDActions, REDActionInfo> {

	private static final long serialVersionUID = -2480460698227233999L;
	private static final Logger LOGGER = LogManager.getLogger();

	public REDAction(Router router, ConfigIndex index) {
		super(router, index, router.getREDActions(), new REDActionInfo());
	}

	public void addREDActionInstance(REDActionInstance instance) {
		router.getREDActionInstances().add(instance);
	}

	@Override
	public void addToTable() {
		objectTable.add(this);
	}

	@Override
	protected void retrieveInfo() {
		// A non-numeric config index makes parseInt throw here, before any task is queued.
		int index = Integer.parseInt(configIndex.getValue());

		// Each column OID gets the row index appended, so index 7 asks for each column's .7
		// instance. The list order fixes result positions 0 to 3.
		List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosREDCfgExponWeight.getOid().append(index),
				CiscoClassBasedQosMib.cbQosREDCfgMeanQsize.getOid().append(index),
				CiscoClassBasedQosMib.cbQosREDCfgDscpPrec.getOid().append(index),
				CiscoClassBasedQosMib.cbQosREDCfgECNEEnabled.getOid().append(index));

		router.submitSnmpTask(new SnmpRetrieveListTask<REDAction>(this, requestList, new SnmpResponseProcessor() {
			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				try {
					info.setExponWeight(MibViewerValue.parseString(result.get(0)));
					info.setMeanQSize(MibViewerValue.parseString(result.get(1)));
					info.setDscpPrec(MibViewerValue.parseREDActionType(result.get(2)));
					info.setEcnEnabled(MibViewerValue.parseString(result.get(3)));
				} catch (Exception ex) {
					LOGGER.error("", ex);
				}
			}
		}));
	}
}
