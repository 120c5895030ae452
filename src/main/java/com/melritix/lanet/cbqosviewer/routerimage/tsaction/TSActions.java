/*
 * Keeps the router's TSAction configuration objects, discovers them from the router over SNMP, and
 * finds one by ConfigIndex.
 */
package com.melritix.lanet.cbqosviewer.routerimage.tsaction;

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

public class TSActions extends RouterConfigurationSet<TSAction> {

    private static final long serialVersionUID = 5791195201888375064L;

    public TSActions(Router router) {
        super(router);
    }

    public void retrieveAllTSActions() {
        router.submitSnmpTask(new SnmpRetrieveTask<TSActions>(this) {

            @Override
            public void run(SnmpTarget target) throws Exception {
                // Walking the cbQosTSCfgRate column yields one row per configured action. Only the
                // row OIDs are used here, not their values.
                Oid baseOid = CiscoClassBasedQosMib.cbQosTSCfgRate.getOid();

                target.setOid(baseOid);
                // Bulk settings for the walk: up to 50 rows per request and no non-repeating
                // variables.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {
                    List<SnmpVarBind> snmpResults = target.getColumn();
                    for (SnmpVarBind varBind : snmpResults) {
                        // The last sub-identifier of the row OID is taken as the config index. A
                        // row ending in .1047 creates a TSAction with ConfigIndex "1047", which
                        // TSAction.retrieveInfo later parses back to an int.
                        int configIndex = varBind.getOid().last();
                        TSAction tsAction = new TSAction(TSActions.this.router, new ConfigIndex(String.valueOf(configIndex)));
                        tsAction.addToTable();
                    }
                } catch (SnmpException se) {
                    // Only SnmpException is wrapped here; other exceptions from getColumn
                    // propagate unchanged.
                    throw new Exception("Unable to retrieve all police actions", se);
                }
            }
        });
    }

    public TSAction getTSAction(ConfigIndex configIndex) {
        // A linear scan that returns the first action whose ConfigIndex equals the argument, or
        // null. The TSActionInstance constructor relies on this lookup to attach its
        // configuration.
        for (int i = 0; i < size(); i++) {
            TSAction tsAction = get(i);
            if (tsAction.getConfigIndex().equals(configIndex)) {
                return tsAction;
            }
        }
        return null;
    }

}
