/*
 * Holds the policy maps configured on one router and fills itself by walking the
 * cbQosPolicyMapName column over SNMP. retrieveAllPolicyMaps queues that walk, and each row
 * becomes a PolicyMap added through addToTable with its name and description still not retrieved.
 * Lookups by config index, by name and of instances are linear scans that return the first match
 * or null. Instance lookups are delegated to the router's PolicyMapInstances.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class PolicyMaps extends RouterConfigurationSet<PolicyMap> {

    private static final long serialVersionUID = -3491044805647374147L;

    public PolicyMaps(Router router) {
        super(router);
    }

    public void retrieveAllPolicyMaps() {
        this.router.submitSnmpTask(new SnmpRetrieveTask<PolicyMaps>(this) {
            @Override
            public void run(SnmpTarget target) throws Exception {

                // the entire column for the first object delivers all necessary values
                Oid baseOid = CiscoClassBasedQosMib.cbQosPolicyMapName.getOid();

                target.setOid(baseOid);
                // Asks for up to 50 rows per bulk request, with every requested OID repeating.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                List<SnmpVarBind> snmpResults = target.getColumn();

                // A null result is treated as a failed walk and aborts the task, while an empty
                // list simply creates no maps.
                if (snmpResults == null) {
                    throw new Exception("Unable to retrieve all policy maps");
                }

                for (SnmpVarBind varBind : snmpResults) {
                    // The last OID component is the config index, so cbQosPolicyMapName.5 yields
                    // ConfigIndex "5".
                    int configIndex = varBind.getOid().last();

                    PolicyMap newPolicyMap = new PolicyMap(PolicyMaps.this.router, new ConfigIndex(String.valueOf(configIndex)));
                    newPolicyMap.addToTable();

                }
            }
        });
    }

    void addInstance(PolicyMapInstance instance) {
        router.getPolicyMapInstances().add(instance);
    }

    public PolicyMap getPolicyMap(ConfigIndex configIndex) {
        for (int i = 0; i < this.size(); i++) {
            PolicyMap policyMap = this.get(i);

            if (policyMap.getConfigIndex().equals(configIndex)) {
                return policyMap;
            }
        }

        return null;
    }

    public PolicyMap getPolicyMap(String name) {
        for (int i = 0; i < this.size(); i++) {
            PolicyMap policyMap = this.get(i);

            // Compares against getName, so real names can only match once the map's SNMP name
            // response has been stored.
            if (policyMap.getName().equals(name)) {
                return policyMap;
            }
        }

        return null;
    }

    public PolicyMapInstance getPolicyMapInstance(ObjectIndex objectIndex) {
        return router.getPolicyMapInstances().getPolicyMapInstance(objectIndex);
    }

}
