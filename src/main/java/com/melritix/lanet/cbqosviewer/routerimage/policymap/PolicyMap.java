/*
 * Represents one policy map configured on a router, identified by its config index. retrieveInfo
 * queues an SNMP request for the map's name and description and writes the answers into the
 * PolicyMapInfo. Until that response is processed, getName, getDescription and toString report the
 * info's initial not-retrieved values. Attachments of maps are tracked separately as
 * PolicyMapInstance objects in the router-wide instance set, which getAppliedInterfaces reads.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceDirection;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyMap extends RouterConfigurationObject<PolicyMaps, PolicyMapInfo> {

    private static final long serialVersionUID = 8042634065610753914L;
    private static final Logger LOGGER = LogManager.getLogger();

    public PolicyMap(Router router, ConfigIndex configIndex) {
        super(router, configIndex, router.getPolicyMaps(), new PolicyMapInfo());
    }

    public void addPolicyMapInstance(PolicyMapInstance instance) {
        router.getPolicyMapInstances().add(instance);
    }

    @Override
    public void addToTable() {
        this.objectTable.add(this);
    }

    @Override
    public void retrieveInfo() {
        // The config index string must be a decimal integer. It is appended to each column OID to
        // address this map's row, so index 3 gives cbQosPolicyMapName.3.
        int index = Integer.parseInt(this.configIndex.getValue());

        List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosPolicyMapName.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPolicyMapDesc.getOid().append(index));

        this.router.submitSnmpTask(new SnmpRetrieveListTask<PolicyMap>(this, requestList,
                new SnmpResponseProcessor() {
                    @Override
                    public void processResponse(List<SnmpVarBind> result) throws Exception {
                        try {
                            // Results come back in request order, so index 0 is the name and index
                            // 1 the description. If parsing fails, the error is only logged and
                            // the info keeps its earlier values.
                            info.setName(MibViewerValue.parseString(result.get(0)));
                            info.setDescription(MibViewerValue.parseString(result.get(1)));
                        } catch (Exception ex) {
                            LOGGER.error("", ex);
                        }
                    }
                }
        ));
    }

    public ArrayList<InterfaceDirection> getAppliedInterfaces() {
        ArrayList<InterfaceDirection> interfaces = new ArrayList<>();

        // Walks every instance in the router's set. An instance counts only if its parent is an
        // interface and its direction has arrived, which excludes nested instances whose direction
        // is never fetched.
        for (PolicyMapInstance pmi : this.router.getPolicyMapInstances()) {
            RouterInstanceObject<?, ?> parent = pmi.getParent();

            if (parent instanceof BaseInterface && pmi.getDirection() != null) {
                InterfaceDirection newIDO = new InterfaceDirection((BaseInterface) parent, pmi.getDirection());
                interfaces.add(newIDO);
            }
        }

        return interfaces;
    }

    public String getName() {
        return info.getName().toString();
    }

    public String getDescription() {
        return info.getDescription().toString();
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
