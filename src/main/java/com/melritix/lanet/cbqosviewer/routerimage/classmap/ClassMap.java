/*
 * Represents one router class map, keyed by its config index, and loads its name, description and
 * match type over SNMP. The parent set's table and a fresh ClassMapInfo are handed to the
 * superclass. The response processor in retrieveInfo writes into that holder, and the getters and
 * toString read from it.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.ClassMatchType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

public class ClassMap extends RouterConfigurationObject<ClassMaps, ClassMapInfo> {

	public ClassMap(Router router, ConfigIndex configIndex) {
		super(router, configIndex, router.getClassMaps(), new ClassMapInfo());
	}

	public void addClassMapInstance(ClassMapInstance instance) {

		// The instance goes into the router-wide instance set, not into a list kept on this class
		// map.
		router.getClassMapInstances().add(instance);
		
	}

	@Override
	public void addToTable() {
		objectTable.add(this);
	}

	public MibViewerValue<String> getName() {
		return info.getName();
	}

	public MibViewerValue<String> getDescription() {
		return info.getDescription();
	}

	public MibViewerValue<ClassMatchType> getMatchType() {
		return info.getMatchType();
	}

	@Override
	public void retrieveInfo() {
		// parseInt throws on a non-numeric config index before any task is submitted.
		int index = Integer.parseInt(configIndex.getValue());
		List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosCMName.getOid().append(index), CiscoClassBasedQosMib.cbQosCMDesc.getOid().append(index),
				CiscoClassBasedQosMib.cbQosCMInfo.getOid().append(index));
		// Results are read by position in request order, so for config index 1029 the processor
		// expects cbQosCMName.1029 at 0, cbQosCMDesc.1029 at 1 and cbQosCMInfo.1029 at 2.
		router.submitSnmpTask(new SnmpRetrieveListTask<ClassMap>(this, requestList, new SnmpResponseProcessor() {

			@Override
			public void processResponse(List<SnmpVarBind> result) throws Exception {
				// A null result turns all three values into retrieval errors.
				if (result == null) {
					info.setName(MibViewerValue.RETRIEVAL_ERROR);
					info.setDescription(MibViewerValue.RETRIEVAL_ERROR);
					info.setMatchType(MibViewerValue.RETRIEVAL_ERROR);
					return;
				} else {
					info.setName(MibViewerValue.parseString(result.get(0)));
					info.setDescription(MibViewerValue.parseString(result.get(1)));
					info.setMatchType(MibViewerValue.parseClassMatchType(result.get(2)));
				}

			}
		}));
	}

	@Override
	public String toString() {
		// An errored name is shown by its error reason's display name.
		if (info.getName().isError()) return info.getName().getErrorReason().getDisplayName();
		return info.getName().getValue();
	}


}
