/*
 * Base for rank adapters fed by SNMP poller results. The source extractor walks each PollerResults
 * batch and passes only router data objects to the given forwarder. The shared key extractor
 * reduces each router data object to its device serial, with no interface name. Subclasses supply
 * the alert type, source type, adapter id and key extractor to the generic base.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.UUID;
import java.util.function.Consumer;

public abstract class SnmpRankAdapter<P extends EventPayload> extends GenericRankAdapter<PollerResults, RouterDataObject, P> {

    /**
     * Shared by every subclass. It wraps extractDeviceSerialAndInterfaceName so each subclass can
     * hand it to the constructor.
     */
    protected static final Extractor<RouterDataObject, DeviceSerialAndInterfaceName> deviceSerialAndInterfaceNameExtractor =
            Extractor.forFunction(SnmpRankAdapter::extractDeviceSerialAndInterfaceName);

    public SnmpRankAdapter(AlertIdentifierType alertIdentifierType, AlertSourceType alertSourceType, UUID rankAdapterId,
                           Extractor<RouterDataObject, DeviceSerialAndInterfaceName> routerDataObjectDeviceSerialAndInterfaceNameExtractor) {
        super(alertIdentifierType, alertSourceType, rankAdapterId, routerDataObjectDeviceSerialAndInterfaceNameExtractor);
    }

    @Override
    public Consumer<PollerResults> createSourceDataExtractorWithForwarder(Consumer<RouterDataObject> forwarder) {
        // Each call of the returned consumer handles one batch. A null batch fails checkNull and
        // null entries are skipped.
        return pollerResults -> {
            ValidationUtils.checkNull(pollerResults);
            for (DataObject dataObject : pollerResults.getDataObjects()) {
                if (dataObject != null) {
                    // Compares exact classes, so an instance of a RouterDataObject subclass is not
                    // forwarded.
                    if (dataObject.getClass().equals(RouterDataObject.class)) {
                        forwarder.accept((RouterDataObject) dataObject);
                    }
                }
            }
        };
    }

    protected static DeviceSerialAndInterfaceName extractDeviceSerialAndInterfaceName(RouterDataObject routerDataObject) {
        if (routerDataObject == null) {
            //A missing router data object yields an empty result instead of failing the rank processing.
            return new DeviceSerialAndInterfaceName(null, null);
        }
        // The interface name is always null, so keys built here differ only by device serial.
        return new DeviceSerialAndInterfaceName(routerDataObject.getDeviceSerial(), null);
    }

}
