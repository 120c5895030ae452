/*
 * Represents one traffic-shaping configuration entry on a router, keyed by a ConfigIndex, and
 * fetches its settings over SNMP. The constructor links it to the router's TSActions set and a new
 * TSActionInfo. addToTable registers it, and retrieveInfo submits an SNMP request whose response
 * fills that info object. Instances of this configuration are kept in the router's separate
 * instance set.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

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

public class TSAction extends RouterConfigurationObject<TSActions, TSActionInfo> {

    private static final long serialVersionUID = 671884150213849476L;

    private static final Logger LOGGER = LogManager.getLogger();

    public TSAction(Router router, ConfigIndex configIndex) {
        super(router, configIndex, router.getTSActions(), new TSActionInfo());
    }

    /**
     * Stores the instance in the router's TSActionInstances set, not on this object, so lookups by
     * object index go through that set.
     */
    public void addTSActionInstance(TSActionInstance instance) {
        router.getTSActionInstances().add(instance);
    }

    @Override
    public void addToTable() {
        objectTable.add(this);
    }

    @Override
    protected void retrieveInfo() {
        // The config index is held as a string, so a non-numeric value makes parseInt throw
        // NumberFormatException before any task is submitted. For index "5", each base OID below
        // gets .5 appended.
        final int index = Integer.parseInt(configIndex.getValue());
        // The order of this list fixes the result positions read in processResponse: position 0 is
        // the rate, 1 the burst size, and so on through 7. Reordering one without the other
        // assigns values to the wrong fields.
        List<Oid> requestList = Arrays.asList(
                CiscoClassBasedQosMib.cbQosTSCfgRate.getOid().append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 13, 1, 1, 2).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 13, 1, 1, 3).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 13, 1, 1, 6).append(index),
                CiscoClassBasedQosMib.cbQosTSCfgRateType.getOid().append(index),
                CiscoClassBasedQosMib.cbQosTSCfgPercentRateValue.getOid().append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 13, 1, 1, 9).append(index),
                new Oid(1, 3, 6, 1, 4, 1, 9, 9, 166, 1, 13, 1, 1, 10).append(index)
        );

        // The info fields are set inside processResponse, so they reflect this request only after
        // the response has been processed, not when retrieveInfo returns.
        router.submitSnmpTask(new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {

            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                // Any failure, including a null result or a list that is too short, is logged and
                // stops at that setter. Fields set before it hold new values, and later ones keep
                // what they had, which starts as NOT_RETRIEVED.
                try {
                    info.setRate(MibViewerValue.parseLong(result.get(0)));
                    info.setBurstSize(MibViewerValue.parseLong(result.get(1)));
                    info.setExtBurstSize(MibViewerValue.parseLong(result.get(2)));
                    info.setLimitType(MibViewerValue.parseTrafficShapingLimitType(result.get(3)));
                    info.setRateType(MibViewerValue.parseRateType(result.get(4)));
                    info.setPercentRateValue(MibViewerValue.parseLong(result.get(5)));
                    info.setBurstTime(MibViewerValue.parseLong(result.get(6)));
                    info.setExtBurstTime(MibViewerValue.parseLong(result.get(7)));
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        }));
    }

}
