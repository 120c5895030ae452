/*
 * Fetches the static description of one router interface over SNMP and stores it in a
 * StandardInterfaceInfo. retrieveInfo reads the interface number from the config index, builds
 * seven per-interface OIDs and hands a list-retrieval task to the router. The task's response
 * processor later writes the parsed values into info, or marks every field RETRIEVAL_ERROR when
 * the result list is empty. addToTable is an empty override.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceConfigObject extends RouterConfigurationObject<RouterConfigurationSet<?>, StandardInterfaceInfo> {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Passes null as the third argument and a fresh StandardInterfaceInfo, the type whose fields
     * retrieveInfo later fills through info.
     */
    public InterfaceConfigObject(Router router, ConfigIndex configIndex) {
        super(router, configIndex, null, new StandardInterfaceInfo());
    }

    @Override
    protected void retrieveInfo() {
        // extract interface index
        int index = Integer.parseInt(configIndex.getValue());

        // create list of Oids to retrieve
        List<Oid> requestList;
        // Each OID gets the index appended as its last component, e.g. index 3 turns the ifMtu
        // column OID into its instance for interface 3. The processor below reads results by
        // position, so this order and the get(n) indices must change together.
        requestList = Arrays.asList(
                SnmpValues.ifAlias.getOid().append(index),
                SnmpValues.ifDescr.getOid().append(index),
                SnmpValues.ifType.getOid().append(index),
                SnmpValues.ifMtu.getOid().append(index),
                SnmpValues.ifSpeed.getOid().append(index),
                SnmpValues.ifPhysAddress.getOid().append(index),
                SnmpValues.ifConnectorPresent.getOid().append(index)
        );

        // create task and submit it to router
        router.submitSnmpTask(new SnmpRetrieveListTask<>(

                // object whose info is populated
                this,

                // list of Oids to retrieve
                requestList,

                // anonymous class to process result when done
                new SnmpResponseProcessor() {

                    // Runs as an inner class of this object, so the writes to info land on this
                    // InterfaceConfigObject's info.
                    @Override
                    public void processResponse(List<SnmpVarBind> result) throws Exception {
                        // An empty list is treated as a failed retrieval: all seven fields get
                        // RETRIEVAL_ERROR so none is left at an earlier or unset value.
                        if (result.isEmpty()) {
                            info.description = MibViewerValue.RETRIEVAL_ERROR;
                            info.name = MibViewerValue.RETRIEVAL_ERROR;
                            info.ifType = MibViewerValue.RETRIEVAL_ERROR;
                            info.mtu = MibViewerValue.RETRIEVAL_ERROR;
                            info.speed = MibViewerValue.RETRIEVAL_ERROR;
                            info.physicalAddress = MibViewerValue.RETRIEVAL_ERROR;
                            info.ifConnectorPresent = MibViewerValue.RETRIEVAL_ERROR;
                            return;
                        }
                        // Assignments run in order, so if a parse or get throws partway, for
                        // instance a list with only four entries failing at get(4), fields already
                        // set keep their new values, the rest keep what they had, and the
                        // exception is only logged, not rethrown.
                        try {
                            info.description = MibViewerValue.parseString(result.get(0));
                            info.name = MibViewerValue.parseString(result.get(1));
                            info.ifType = MibViewerValue.parseInterfaceType(result.get(2));
                            info.mtu = MibViewerValue.parseLong(result.get(3));
                            info.speed = MibViewerValue.parseLong(result.get(4));
                            info.physicalAddress = MibViewerValue.parseString(result.get(5));
                            info.ifConnectorPresent = MibViewerValue.parseTruthValueType(result.get(6));
                        } catch (Exception ex) {
                            LOGGER.error("error retrieving info", ex);
                        }
                    }
                }));

    }

    /**
     * Returns at once; no table entry is produced for this object.
     */
    @Override
    public void addToTable() {
        return;
    }

}
