/*
 * Turns an alert into the device it concerns, choosing how to do so by the alert's type. A static
 * table maps each supported AlertIdentifierType to an extractor chain. The chain takes the alert's
 * origin event, keeps its payload only if it is the expected event class, reads the device serial
 * and wraps it in a DeviceStatusEntityId. supportedAlertTypes exposes the table's keys, and
 * extract looks up the alert's type and runs the matching chain, so types outside the table yield
 * null.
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
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterAverageEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterMaxEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaPacketLossPercentEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDefaultDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSInterfaceDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcAppDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class DeviceStatusEntityIdExtractor extends StatusEntityIdExtractor<DeviceStatusEntityId> {

    /**
     * The map is built once in the static block and frozen. Its keys are the only alert types this
     * extractor answers for.
     */
    private static final Map<AlertIdentifierType, Extractor<AlertDto<?>, DeviceStatusEntityId>> ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP;

    static {
        ImmutableMapBuilder<AlertIdentifierType, Extractor<AlertDto<?>, DeviceStatusEntityId>> builder = new ImmutableMapBuilder<>();
        // Each entry pairs an alert type with the payload class its origin event should carry. A
        // payload of another class gives null at the narrowing step instead of a failed cast.
        builder.put(AlertIdentifierType.DEVICE_DOWN, createAlertExtractor(DeviceDownRankedEventGenerator.DeviceDownEvent.class, DeviceDownRankedEventGenerator.DeviceDownEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.DEVICE_CPU, createAlertExtractor(DeviceCpuRankedEventGenerator.DeviceCpuEvent.class, DeviceCpuRankedEventGenerator.DeviceCpuEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.DEVICE_MEM, createAlertExtractor(DeviceMemRankedEventGenerator.DeviceMemEvent.class, DeviceMemRankedEventGenerator.DeviceMemEvent::getDeviceSerial));
        // Utilization and low-utilization alerts share one payload class, so both get the same
        // kind of chain.
        builder.put(AlertIdentifierType.INTERFACE_UTILIZATION, createAlertExtractor(InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class, InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getDeviceSerial));
        builder.put(AlertIdentifierType.INTERFACE_LOW_UTILIZATION, createAlertExtractor(InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class, InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getDeviceSerial));
        builder.put(AlertIdentifierType.INTERFACE_DOWN, createAlertExtractor(InterfaceDownRankedEventGenerator.InterfaceDownEvent.class, InterfaceDownRankedEventGenerator.InterfaceDownEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.NETWORK_AVC_DELAY, createAlertExtractor(NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent.class, NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.NETWORK_AVC_APP_DELAY, createAlertExtractor(NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent.class, NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT, createAlertExtractor(MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent.class, MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.MEDIA_JITTER_AVERAGE, createAlertExtractor(MediaJitterAverageEventGenerator.MediaJitterAverageEvent.class, MediaJitterAverageEventGenerator.MediaJitterAverageEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.MEDIA_JITTER_MAX, createAlertExtractor(MediaJitterMaxEventGenerator.MediaJitterMaxEvent.class, MediaJitterMaxEventGenerator.MediaJitterMaxEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.QOS_INTERFACE_DROP, createAlertExtractor(QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent.class, QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.QOS_CLASS_DROP, createAlertExtractor(QoSClassDropEventGenerator.QoSClassDropEvent.class, QoSClassDropEventGenerator.QoSClassDropEvent::getDeviceSerial));
        builder.put(AlertIdentifierType.QOS_CLASS_DEFAULT, createAlertExtractor(QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent.class, QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent::getDeviceSerial));

        ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP = builder.freeze();
    }

    @Override
    public Set<AlertIdentifierType> supportedAlertTypes() {
        // This is the key set of the same map that extract looks up, so the supported types and
        // the types extract handles always match.
        return ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP.keySet();
    }

    @Override
    public DeviceStatusEntityId extract(final AlertDto<?> source) {
        // source must not be null, because getType is called on it directly.
        Extractor<AlertDto<?>, DeviceStatusEntityId> extractor = ALERT_IDENTIFIER_TYPE_EXTRACTOR_MAP.get(source.getType());
        if (extractor != null) {
            return extractor.extract(source);
        }
        return null;
    }

    /**
     * Chains four steps, each feeding the next: the origin event through extractOrNull, the
     * payload narrowed to payloadClass or else null, the device serial, and then the new id. For
     * example, a DEVICE_CPU alert whose payload is a DeviceCpuEvent gives a DeviceStatusEntityId
     * of that event's serial. If the payload were an InterfaceDownEvent instead, the narrowing
     * step would give null.
     */
    private static <T extends EventPayload> Extractor<AlertDto<?>, DeviceStatusEntityId> createAlertExtractor(Class<T> payloadClass, final Function<T, DeviceSerial> deviceSerialExtractor) {
        ValidationUtils.checkNull(payloadClass);
        ValidationUtils.checkNull(deviceSerialExtractor);

        return Extractor.<AlertDto<?>, AlertingEvent<?>>extractOrNull(AlertDto::getOriginEvent)
                .andThen(Extractor.forFunction(event -> payloadClass.isInstance(event.getPayload()) ? payloadClass.cast(event.getPayload()) : null))
                .andThen(Extractor.forFunction(deviceSerialExtractor))
                .<DeviceStatusEntityId>andThen(Extractor.forFunction(DeviceStatusEntityId::new));
    }

}
