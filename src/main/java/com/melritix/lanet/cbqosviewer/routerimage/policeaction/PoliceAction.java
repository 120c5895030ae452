/*
 * Models one police-action configuration entry of a router and fills its PoliceActionInfo over
 * SNMP. The constructor binds the object to the router's police-action table and a new info
 * holder. retrieveInfo builds fifteen OIDs, each ending in the config index, and submits one list
 * task to the router. That task's response processor then writes the parsed values into the info
 * object, matching each reply to a field by its position in the list. addPoliceActionInstance adds
 * instances that use this configuration to the set that the router returns.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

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

public class PoliceAction extends RouterConfigurationObject<PoliceActions, PoliceActionInfo> {
    private static final long serialVersionUID = 6418228176745928425L;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passes the router's police-action table and a new PoliceActionInfo to the superclass. All
     * fields of that info start as NOT_RETRIEVED, and nothing is fetched until retrieveInfo runs.
     */
    public PoliceAction(Router router, ConfigIndex index) {
        super(router, index, router.getPoliceActions(), new PoliceActionInfo());
    }

    /**
     * The instance goes into the set returned by the router rather than into a list held by this
     * object, and it is not checked against this configuration.
     */
    public void addPoliceActionInstance(PoliceActionInstance instance) {
        router.getPoliceActionInstances().add(instance);
    }

    @Override
    public void addToTable() {
        // Adds this object to the inherited objectTable.
        objectTable.add(this);
    }

    @Override
    public void retrieveInfo() {
        // The config index string must be a decimal integer, or Integer.parseInt throws
        // NumberFormatException before any request is built. For a value of "5", every OID below
        // ends in .5.
        int index = Integer.parseInt(configIndex.getValue());

        // The processor below reads the replies by position, so the order of this list and the
        // result.get indices must change together. The last three entries are literal OIDs, and
        // their replies go into percentPIRValue, burstTime and extBurstTime in that order.
        List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosPoliceCfgBurstSize.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgExtBurstSize.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgConformAction.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgConformSetValue.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgExceedAction.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgExceedSetValue.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgViolateAction.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgViolateSetValue.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgPir.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgRate64.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgRateType.getOid().append(index),
                CiscoClassBasedQosMib.cbQosPoliceCfgPercentRateValue.getOid().append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 14).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 19).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 12, 1, 1, 20).append(index));

        // The router runs the task, and the anonymous processor writes into this object's
        // inherited info field.
        router.submitSnmpTask(new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {

            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                try {
                    info.setBurstSize(MibViewerValue.parseLong(result.get(0)));
                    info.setExtBurstSize(MibViewerValue.parseLong(result.get(1)));
                    info.setConformAction(MibViewerValue.parsePoliceActionType(result.get(2)));
                    // If the reply text is "NULL", the set value is left untouched and keeps its
                    // previous value, which is NOT_RETRIEVED on the first retrieval. The exceed
                    // and violate set values below follow the same rule.
                    if (!"NULL".equals(result.get(3).getVariableString())) {
                        info.setConformSetValue(MibViewerValue.parseLong(result.get(3)));
                    }
                    info.setExceedAction(MibViewerValue.parsePoliceActionType(result.get(4)));
                    if (!"NULL".equals(result.get(5).getVariableString())) {
                        info.setExceedSetValue(MibViewerValue.parseLong(result.get(5)));
                    }
                    info.setViolateAction(MibViewerValue.parsePoliceActionType(result.get(6)));
                    if (!"NULL".equals(result.get(7).getVariableString())) {
                        info.setViolateSetValue(MibViewerValue.parseLong(result.get(7)));
                    }
                    info.setPir(MibViewerValue.parseLong(result.get(8)));
                    info.setRate64(MibViewerValue.parseLong(result.get(9)));
                    info.setRateType(MibViewerValue.parseRateType(result.get(10)));
                    info.setPercentRateValue(MibViewerValue.parseLong(result.get(11)));
                    info.setPercentPIRValue(MibViewerValue.parseLong(result.get(12)));
                    info.setBurstTime(MibViewerValue.parseLong(result.get(13)));
                    info.setExtBurstTime(MibViewerValue.parseLong(result.get(14)));
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        }));
    }

}
