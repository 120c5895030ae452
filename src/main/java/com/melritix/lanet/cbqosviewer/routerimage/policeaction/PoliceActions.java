/*
 * Holds the police actions configured on one router and fills itself by walking the
 * cbQosPoliceCfgRate column over SNMP. retrieveAllPoliceActions queues the walk on the router.
 * Each returned row becomes a PoliceAction added through addToTable, and getPoliceAction finds one
 * by config index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policeaction;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class PoliceActions extends RouterConfigurationSet<PoliceAction> {

    private static final long serialVersionUID = 5791195201888375064L;

    public PoliceActions(Router router) {
        super(router);
    }

    public void retrieveAllPoliceActions() {
        this.router.submitSnmpTask(new SnmpRetrieveTask<PoliceActions>(this) {
            @Override
            public void run(SnmpTarget target) throws Exception {

                // the entire column for the first object delivers all necessary values
                Oid baseOid = CiscoClassBasedQosMib.cbQosPoliceCfgRate.getOid();

                target.setOid(baseOid);
                // Asks for up to 50 rows per bulk request, and zero non-repeaters makes every
                // requested OID repeat.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                List<SnmpVarBind> snmpResults = target.getColumn();

                // A null result is treated as a failed walk and aborts the task, while an empty
                // list simply adds nothing.
                if (snmpResults == null) {
                    throw new Exception("Unable to retrieve all police actions");
                }

                for (SnmpVarBind varBind : snmpResults) {
                    // The last OID component is the config index, so a varbind whose OID ends in
                    // .7 yields ConfigIndex "7".
                    int configIndex = varBind.getOid().last();

                    PoliceAction policeAction = new PoliceAction(PoliceActions.this.router, new ConfigIndex(String.valueOf(configIndex)));
                    policeAction.addToTable();
                }
            }
        });
    }

    /**
     * A linear scan returns the first action whose config index matches, or null if none does, for
     * example before the walk has run.
     */
    public PoliceAction getPoliceAction(ConfigIndex configIndex) {
        for (int i = 0; i < this.size(); i++) {
            PoliceAction policeAction = this.get(i);

            if (policeAction.getConfigIndex().equals(configIndex)) {
                return policeAction;
            }
        }

        return null;
    }
}
