/*
 * Models one set action configuration row of a router, keyed by config index, and loads its seven
 * settings over SNMP into a SetActionInfo. The constructor binds the object to the router's
 * SetActions set and to a fresh info object, and addToTable adds it there. retrieveInfo queues one
 * task for seven columns of the row. The callback stores each reply by position, parsing the
 * feature and DSCP columns into enum types and the rest as strings.
 */
package com.melritix.lanet.cbqosviewer.routerimage.setaction;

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

public class SetAction extends RouterConfigurationObject<SetActions, SetActionInfo> {

	private static final long serialVersionUID = -1459036318420275584L;
	private static final Logger LOGGER = LogManager.getLogger();

	public SetAction(Router router, ConfigIndex index) {
		super(router, index, router.getSetActions(), new SetActionInfo());
	}

	public void addSetActionInstance(SetActionInstance instance) {
		router.getSetActionInstances().add(instance);
	}

	@Override
	public void addToTable() {
		objectTable.add(this);
	}

	@Override
	protected void retrieveInfo() {
		// A non-numeric config index makes parseInt throw here, before any task is queued.
		int index = Integer.parseInt(configIndex.getValue());

		// Every column OID gets the row index appended. The list order defines result positions 0
		// to 6, so adding or moving a column means changing the indexes below as well.
		List<Oid> requestList = Arrays.asList(
				CiscoClassBasedQosMib.cbQosSetCfgFeature.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgIpDSCPValue.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgIpPrecedenceValue.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgQosGroupValue.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgL2CosValue.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgMplsExpValue.getOid().append(index),
				CiscoClassBasedQosMib.cbQosSetCfgDiscardClassValue.getOid().append(index));

		router.submitSnmpTask(new SnmpRetrieveListTask<SetAction>(this, requestList, new SnmpResponseProcessor() {
			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				try {
					info.setFeature(MibViewerValue.parseSetActionType(result.get(0)));
					info.setIpDscpValue(MibViewerValue.parseDSCPType(result.get(1)));
					info.setIpPrecedenceValue(MibViewerValue.parseString(result.get(2)));
					info.setQosGroupNumberValue(MibViewerValue.parseString(result.get(3)));
					info.setL2COSValue(MibViewerValue.parseString(result.get(4)));
					info.setMplsExpValue(MibViewerValue.parseString(result.get(5)));
					info.setDiscardClassValue(MibViewerValue.parseString(result.get(6)));
				} catch (Exception ex) {
					LOGGER.error("", ex);
				}
			}
		}));
	}
}
