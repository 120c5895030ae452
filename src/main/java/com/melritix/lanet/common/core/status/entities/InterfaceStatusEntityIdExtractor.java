/*
 * Turns an alert into the interface it concerns, identified by device serial and interface name. A
 * static table maps each supported alert type to a chain. The chain takes the origin event,
 * narrows its payload to the expected class, extracts the serial and name as a pair and builds an
 * InterfaceStatusEntityId from them. extract looks the alert's type up in that table and returns
 * null for unlisted types, and supportedAlertTypes returns the same keys.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDefaultDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSInterfaceDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class InterfaceStatusEntityIdExtractor extends StatusEntityIdExtractor<InterfaceStatusEntityId> {

    /**
     * Only interface-level alert types are listed. Device-wide types such as DEVICE_CPU or
     * DEVICE_MEM are absent, so extract gives null for them.
     */
    private static final Map<AlertIdentifierType, Extractor<AlertDto<?>, InterfaceStatusEntityId>> ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP;

    static {
        ImmutableMapBuilder<AlertIdentifierType, Extractor<AlertDto<?>, InterfaceStatusEntityId>> builder = new ImmutableMapBuilder<>();
        builder.put(AlertIdentifierType.QOS_INTERFACE_DROP, createAlertExtractor(QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent.class,
                QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent::getDeviceSerial, QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent::getInterfaceName));
        builder.put(AlertIdentifierType.QOS_CLASS_DROP, createAlertExtractor(QoSClassDropEventGenerator.QoSClassDropEvent.class,
                QoSClassDropEventGenerator.QoSClassDropEvent::getDeviceSerial, QoSClassDropEventGenerator.QoSClassDropEvent::getInterfaceName));
        builder.put(AlertIdentifierType.QOS_CLASS_DEFAULT, createAlertExtractor(QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent.class,
                QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent::getDeviceSerial, QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent::getInterfaceName));
        // Both utilization types read the same payload class and so get identical chains.
        builder.put(AlertIdentifierType.INTERFACE_UTILIZATION, createAlertExtractor(InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class,
                InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getDeviceSerial, InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getInterfaceName));
        builder.put(AlertIdentifierType.INTERFACE_LOW_UTILIZATION, createAlertExtractor(InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class,
                InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getDeviceSerial, InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getInterfaceName));
        builder.put(AlertIdentifierType.INTERFACE_DOWN, createAlertExtractor(InterfaceDownRankedEventGenerator.InterfaceDownEvent.class,
                InterfaceDownRankedEventGenerator.InterfaceDownEvent::getDeviceSerial, InterfaceDownRankedEventGenerator.InterfaceDownEvent::getInterfaceName));
        ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP = builder.freeze();
    }

    @Override
    public Set<AlertIdentifierType> supportedAlertTypes() {
        return ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP.keySet();
    }

    @Override
    public InterfaceStatusEntityId extract(final AlertDto<?> source) {
        // source must not be null, because getType is called on it directly.
        Extractor<AlertDto<?>, InterfaceStatusEntityId> extractor = ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP.get(source.getType());
        if (extractor != null) {
            return extractor.extract(source);
        } else {
            return null;
        }
    }

    /**
     * Builds the chain with a pair step that runs the serial and interface name functions each
     * through extractOrNull and feeds both results to the InterfaceStatusEntityId constructor. For
     * example, a QOS_CLASS_DROP alert whose payload has serial S and interface name eth0 gives an
     * id built from S and eth0. A payload of the wrong class stops at the narrowing step as null.
     */
    public static <T extends EventPayload> Extractor<AlertDto<?>, InterfaceStatusEntityId> createAlertExtractor(Class<T> payloadClass, final Function<T, DeviceSerial> deviceSerialExtractor,
            final Function<T, String> interfaceNameExtractor) {
        ValidationUtils.checkNull(payloadClass);
        ValidationUtils.checkNull(deviceSerialExtractor);

        return Extractor.<AlertDto<?>, AlertingEvent<?>>extractOrNull(AlertDto::getOriginEvent)
                .andThen(Extractor.forFunction(event -> payloadClass.isInstance(event.getPayload()) ? payloadClass.cast(event.getPayload()) : null))
                .andThen(Extractor.pair(Extractor.extractOrNull(deviceSerialExtractor), Extractor.extractOrNull(interfaceNameExtractor))
                        .andThen(Extractor.forFunction(InterfaceStatusEntityId::new)));
    }

}
