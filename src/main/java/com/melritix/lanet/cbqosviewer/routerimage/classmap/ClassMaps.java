/*
 * Holds the class maps configured on a router and discovers them over SNMP. retrieveAllClassMaps
 * walks the class-map name column and creates one ClassMap per row, adding each to this set.
 * Details of each map are fetched separately through its retrieveInfo, and getClassMap finds one
 * by config index, returning null when none matches.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class ClassMaps extends RouterConfigurationSet<ClassMap>{

	private static final long serialVersionUID = 227766209551842945L;

	public ClassMaps(Router router) {
		super(router);
	}

	public void retrieveAllClassMaps() {
		router.submitSnmpTask(new SnmpRetrieveTask<ClassMaps>(this) {

			@Override
			public void run(SnmpTarget target) throws Exception {
				Oid baseOid = CiscoClassBasedQosMib.cbQosCMName.getOid();
				target.setOid(baseOid);
				// The column walk requests up to 50 rows per bulk step and no non-repeater
				// variables.
				target.setMaxRepetitions(50);
				target.setNonRepeaters(0);
				List<SnmpVarBind> snmpResults = target.getColumn();
				for (SnmpVarBind varBind : snmpResults) {
					// The last OID component of each name row is its config index; a row
					// cbQosCMName.1029 yields ClassMap 1029.
					int configIndex = varBind.getOid().last();
					ClassMap newClassMap = new ClassMap(ClassMaps.this.router, new ConfigIndex(String.valueOf(configIndex)));
					newClassMap.addToTable();
				}
			}
		});
	}

	public ClassMap getClassMap(ConfigIndex configIndex) {
		for (int i = 0; i < this.size(); i++) {
			ClassMap classMap = this.get(i);
			if (classMap.getConfigIndex().equals(configIndex)) {
				return classMap;
			}
		}
		return null;
	}

}
