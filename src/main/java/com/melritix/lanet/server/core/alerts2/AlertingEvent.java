/*
 * Immutable, serializable alerting event exposing its identifier type and id, severity label,
 * typed payload and creation instant. The generic parameter fixes which EventPayload subtype
 * getPayload returns.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public interface AlertingEvent<T extends EventPayload> extends Serializable {
    AlertIdentifierType getType();

    UUID getIdentifierId();

    DefaultAlertLabel getSeverity();

    T getPayload();

    Instant getCreatedTime();
}
