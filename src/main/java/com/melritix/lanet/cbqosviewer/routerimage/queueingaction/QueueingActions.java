/*
 * Router-wide set of QueueingAction objects. retrieveAllQueueingActions discovers which config
 * indexes exist and creates and registers an action for each, and getQueueingAction finds one by
 * its index. Discovery walks the bandwidth column of the queueing configuration table and takes
 * the last OID component of each row as that row's index.
 */
package com.melritix.lanet.cbqosviewer.routerimage.queueingaction;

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

public class QueueingActions extends RouterConfigurationSet<QueueingAction> {
    private static final long serialVersionUID = 5791195201888375064L;

    public QueueingActions(Router router) {
        super(router);
    }

    public void retrieveAllQueueingActions() {
        router.submitSnmpTask(new SnmpRetrieveTask<QueueingActions>(QueueingActions.this) {
            @Override
            public void run(SnmpTarget target) throws Exception {
                Oid baseOid = CiscoClassBasedQosMib.cbQosQueueingCfgBandwidth.getOid();

                target.setOid(baseOid);
                // Bulk-walk settings: up to 50 repetitions per request and no non-repeating
                // variables.
                target.setMaxRepetitions(50);
                target.setNonRepeaters(0);

                try {

                    List<SnmpVarBind> snmpResults = target.getColumn();

                    for (SnmpVarBind varBind : snmpResults) {

                        // For a row OID ending in .1043, configIndex is 1043, and the action gets
                        // ConfigIndex "1043", which retrieveInfo later parses back to an int.
                        int configIndex = varBind.getOid().last();
                        QueueingAction queuingAction = new QueueingAction(QueueingActions.this.router, new ConfigIndex(String.valueOf(configIndex)));
                        queuingAction.addToTable();
                    }
                } catch (SnmpException se) {
                    // Only SnmpException is wrapped with this message; any other exception
                    // propagates unchanged.
                    throw new Exception("Unable to retrieve all queueing actions", se);
                }
            }
        });
    }

    /**
     * Linear scan using ConfigIndex.equals; returns the first match, or null when none, which
     * QueueingActionInstance passes on as its configuration.
     */
    public QueueingAction getQueueingAction(ConfigIndex configIndex) {
        for (int i = 0; i < size(); i++) {
            QueueingAction qAction = get(i);
            if (qAction.getConfigIndex().equals(configIndex)) {
                return qAction;
            }
        }
        return null;
    }
}
