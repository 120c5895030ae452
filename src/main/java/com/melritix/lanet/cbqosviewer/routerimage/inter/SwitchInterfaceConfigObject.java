/*
 * Loads the descriptive settings of one switch interface into a SwitchInterfaceInfo. retrieveInfo
 * looks up the interface's physical entity index and submits one SNMP get for ten objects to the
 * router. The response processor fills the info fields by position, and once all of them are
 * parsed it asks the router's interface list for the transmit queue type. Until a response is
 * processed, the info fields keep their initial NOT_RETRIEVED values.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.device.vendor.CiscoSnmpOID;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwitchInterfaceConfigObject extends RouterConfigurationObject<RouterConfigurationSet<?>, SwitchInterfaceInfo> {

    private static final Logger LOGGER = LogManager.getLogger();

    public SwitchInterfaceConfigObject(Router router, ConfigIndex ifIndex) {
        // Passes null for the third argument and a fresh SwitchInterfaceInfo that this object
        // fills in later.
        super(router, ifIndex, null, new SwitchInterfaceInfo());
    }

    @Override
    public void addToTable() {}

    public ConfigIndex getIfIndex() {
        return configIndex;
    }

    /**
     * Called only after the SNMP fields have been parsed. A null lookup result becomes a
     * NOT_AVAILABLE error value, and any value whose getValue() is null at that point is stored as
     * the text <Not Applicable>. An exception from the lookup is logged and leaves txQueueType as
     * it was.
     */
    private void retrieveTxQueueType() {
        try {
            info.txQueueType = router.getInterfaces().getTxQueueType(new ObjectIndex(configIndex.getValue()));
            if (info.txQueueType == null) {
                info.txQueueType = new MibViewerValue<>(MibViewerValue.ErrorReason.NOT_AVAILABLE);
            }
            if (info.txQueueType.getValue() == null) {
                info.txQueueType = new MibViewerValue<>("<Not Applicable>");
            }
        } catch (Exception ex) {
            LOGGER.error("error retrieving tx queue type", ex);
        }
    }

    @Override
    protected void retrieveInfo() {

        // get the contained entity index
        Integer entityIndex = router.getInterfaces().getEntityIndex(Integer.parseInt(
                configIndex.getValue()));
        // Without a known entity index, the entPhysicalContainedIn request is made for index 0
        // instead.
        if (entityIndex == null) {
            entityIndex = 0;
        }

        int index = Integer.parseInt(configIndex.getValue());

        // Nine requests use the ifIndex and the last uses the entity index; as with the reads
        // below, list position decides which field each binding fills.
        List<Oid> requestList = Arrays.asList(
                SnmpValues.ifAlias.getOid().append(index),
                SnmpValues.ifDescr.getOid().append(index),
                SnmpValues.ifType.getOid().append(index),
                SnmpValues.ifMtu.getOid().append(index),
                SnmpValues.ifSpeed.getOid().append(index),
                SnmpValues.ifPhysAddress.getOid().append(index),
                SnmpValues.ifConnectorPresent.getOid().append(index),
                CiscoSnmpOID.dot3StatsDuplexStatus.getOid().append(index),
                CiscoSnmpOID.csqIfTrustState.getOid().append(index),
                CiscoSnmpOID.entPhysicalContainedIn.getOid().append(entityIndex.intValue()));

        router.submitSnmpTask(new SnmpRetrieveListTask<>(this, requestList, new SnmpResponseProcessor() {

            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {

                // An empty response leaves every info field, including the tx queue type,
                // unchanged.
                if (result.isEmpty()) {
                    return;
                }

                try {
                    // The alias is stored as the description and ifDescr as the name.
                    info.description = MibViewerValue.parseString(result.get(0));
                    info.name = MibViewerValue.parseString(result.get(1));
                    info.ifType = MibViewerValue.parseInterfaceType(result.get(2));
                    info.mtu = MibViewerValue.parseLong(result.get(3));
                    info.speed = MibViewerValue.parseLong(result.get(4));
                    info.physicalAddress = MibViewerValue.parseString(result.get(5));
                    info.ifConnectorPresent = MibViewerValue.parseTruthValueType(result.get(6));
                    info.duplex = MibViewerValue.parseEthernetDuplex(result.get(7));
                    info.trust = MibViewerValue.parseSwitchportTrust(result.get(8));
                    info.containedInIndex = MibViewerValue.parseLong(result.get(9));

                    // Skipped if any parse above throws.
                    retrieveTxQueueType();
                } catch (Exception ex) {
                    LOGGER.error("error retrieving info", ex);
                }
            }
        }));
    }
}
