package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Default implementation of {@link AlertingEvent}
 *
 * @param <T> The type of the alert payload
 * @see AlertingEvent
 */
@ThreadSafe
@Immutable
@BsonDiscriminator
public class AlertingEventImpl<T extends EventPayload> implements AlertingEvent<T> {
    private final AlertIdentifierType type;
    private final UUID identifierId;
    private final DefaultAlertLabel severity;
    private final Instant createdTime;
    /**
     * useDiscriminator stores the payload's concrete class, so the generic T decodes back to its
     * real subtype.
     */
    @BsonProperty(useDiscriminator = true)
    private final T payload;

    /**
     * Constructor
     *
     * @param type         The type of event
     * @param identifierId The ID of the {@link AlertIdentifierConfig} that produced this event
     * @param severity     The severity of the event
     * @param payload      The payload of the event
     *
     * @throws NullPointerException if type, identifierId, or severity is null
     */
    public AlertingEventImpl(AlertIdentifierType type, UUID identifierId, DefaultAlertLabel severity, T payload) {
        // The payload is not checked and may be null. equals, hashCode and toString all tolerate a
        // null payload.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(identifierId);
        ValidationUtils.checkNull(severity);

        this.type = type;
        this.identifierId = identifierId;
        this.severity = severity;
        this.payload = payload;
        // The time is taken at construction, so two events built from the same arguments at
        // different instants are not equal.
        this.createdTime = Instant.now();
    }

    /**
     * MongoDb constructor.
     *
     * @param type         The type of event
     * @param identifierId The ID of the {@link AlertIdentifierConfig} that produced this event
     * @param severity     The severity of the event
     * @param payload      The payload of the event
     * @param createdTime  The time when the event was created
     *
     * @throws NullPointerException if type, identifierId, severity, or createdTime is null
     */
    @BsonCreator
    public AlertingEventImpl(@BsonProperty("type") AlertIdentifierType type,
                             @BsonProperty("identifierId") UUID identifierId,
                             @BsonProperty("severity") DefaultAlertLabel severity,
                             @BsonProperty("payload") T payload,
                             @BsonProperty("createdTime") Instant createdTime) {
        // Decoding path used by the BSON codec. It keeps the stored creation time rather than
        // taking now. The property names must match the stored field names.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(identifierId);
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(createdTime);

        this.type = type;
        this.identifierId = identifierId;
        this.severity = severity;
        this.payload = payload;
        this.createdTime = createdTime;
    }

    @Override
    public AlertIdentifierType getType() {
        return this.type;
    }

    @Override
    public UUID getIdentifierId() {
        return this.identifierId;
    }

    @Override
    public DefaultAlertLabel getSeverity() {
        return this.severity;
    }

    @Override
    public T getPayload() {
        return this.payload;
    }

    @Override
    public Instant getCreatedTime() {
        return this.createdTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlertingEventImpl<?> that = (AlertingEventImpl<?>) o;
        return Objects.equals(type, that.type) && Objects.equals(identifierId,
                that.identifierId) && Objects.equals(severity, that.severity) && Objects.equals(payload,
                that.payload) && Objects.equals(createdTime, that.createdTime);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal events hash alike.
        return Objects.hash(type, identifierId, severity, payload, createdTime);
    }

    @Override
    public String toString() {
        return "AlertingEventImpl{" + "type=" + type + ", identifierId=" + identifierId + ", severity=" + severity
                + ", payload=" + payload + ", created=" + createdTime.toString() + "}";
    }

}
