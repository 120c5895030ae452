/*
 * Contract for ranked alert generators that turn input of type D into alerting events with payload
 * P; the generators shown return null when a record yields no event. Implementations also report
 * identity, rank and enablement, forward events to a consumer set through withEventConsumer, and
 * decide device and interface matching and business-hours fit.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.rankadapters.GenericRankAdapter;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

public interface RankedEventGenerator<D, P extends EventPayload> {

    AlertingEvent<P> processDataToEvent(D data);

    /**
     * A no-op by default, so implementations without resources need not override it.
     */
    default void shutdown() {
    }

    UUID getIdentifierId();

    AlertIdentifierType getIdentifierType();

    int getRank();

    boolean isEnabled();

    void forwardGeneratedEvent(AlertingEvent<P> alertingEvent);

    RankedEventGenerator<D, P> withEventConsumer(Consumer<AlertingEvent<P>> eventConsumer);

    boolean match(GenericRankAdapter.DeviceSerialAndInterfaceName deviceSerialAndInterfaceName);

    boolean fitsInBusinessHoursTimeWindow(final DeviceSerial deviceSerial, final Instant eventTime);

}
