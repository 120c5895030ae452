/*
 * Generator for test alerts whose payload is also its input. process wraps the received payload in
 * an alerting event without changing it and forwards it, taking the severity from the payload
 * rather than from configuration. The payload holds a key, a severity and a value, and is stored
 * through the BSON POJO codec.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class TestEventGenerator extends AbstractSingleEventGenerator<TestEventGenerator.TestEventPayload, TestEventGenerator.TestEventPayload> {

    /**
     * Only the id, the TEST source type and the TEST_ALERT identifier type reach the base
     * constructor; no processor is supplied here.
     */
    public TestEventGenerator(UUID identifierId) {
        super(identifierId, AlertSourceType.TEST, AlertIdentifierType.TEST_ALERT);
    }

    @Override
    public void process(final TestEventPayload data) {
        // Exactly one event is forwarded per call; a null payload fails on getSeverity with
        // NullPointerException.
        forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), data.getSeverity(), data));
    }

    @Immutable
    @BsonDiscriminator
    public static class TestEventPayload implements EventPayload {

        private final String key;
        private final DefaultAlertLabel severity;
        private final String value;

        @BsonCreator
        public TestEventPayload(
                @BsonProperty("key") final String key,
                @BsonProperty("severity") final DefaultAlertLabel severity,
                @BsonProperty("value") final String value) {
            // Each of the three fields is checked separately with ValidationUtils.checkNull before
            // assignment.
            ValidationUtils.checkNull(key);
            ValidationUtils.checkNull(severity);
            ValidationUtils.checkNull(value);
            this.key = key;
            this.severity = severity;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public DefaultAlertLabel getSeverity() {
            return severity;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TestEventPayload that = (TestEventPayload) o;
            // Severity is an enum compared by identity; key and value use Objects.equals, matching
            // the fields hashed below.
            return Objects.equals(key, that.key) && severity == that.severity && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, severity, value);
        }

        @Override
        public String toString() {
            return "TestEventPayload{" +
                    "key='" + key + '\'' +
                    ", severity=" + severity +
                    ", value='" + value + '\'' +
                    '}';
        }

    }
}
