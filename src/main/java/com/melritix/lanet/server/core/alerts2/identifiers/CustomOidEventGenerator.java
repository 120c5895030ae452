/*
 * Raises alert events from one device's processed custom OID poll results. Each process call first
 * confirms through the polling configuration manager that the configured OID is still tied to the
 * device, then keeps only the results whose OID and processing type match that configuration. It
 * evaluates each non-null processed value against an integer threshold. The resulting
 * CustomOidAlertPayload is wrapped in an AlertingEventImpl with this generator's type, id and
 * severity and passed to forwardEvent; the base class holds a time-based threshold processor built
 * from a CustomOidAlertProcessor and timeOverMinutes.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.processors.CustomOidAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultImpl;
import com.melritix.lanet.server.poller.poller.custom.ProcessedOid;
import com.melritix.lanet.server.poller.poller.custom.SingleDeviceProcessedOidPollResults;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class CustomOidEventGenerator extends AbstractSingleEventGenerator<SingleDeviceProcessedOidPollResults, CustomOidEventGenerator.CustomOidAlertPayload> {

    private final DefaultAlertLabel severity;
    /**
     * Each processed value is evaluated against this threshold, and it is also copied into the
     * payload as thresholdBreached.
     */
    private final int userThreshold;
    /**
     * Not validated and may be null, in which case process returns without doing anything.
     */
    private final SingleOidConfiguration singleOidConfiguration;
    private final NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager;

    public CustomOidEventGenerator(UUID identifierId,
                                   DefaultAlertLabel severity,
                                   int userThreshold,
                                   SingleOidConfiguration singleOidConfiguration,
                                   NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                                   Integer timeOverMinutes) {
        // Source and identifier types are fixed here; the processor given to the base class
        // combines a CustomOidAlertProcessor with timeOverMinutes.
        super(identifierId, AlertSourceType.CUSTOM_OID_RESULTS, AlertIdentifierType.CUSTOM_OID,
                TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(
                        new CustomOidAlertProcessor(), timeOverMinutes));

        // Severity and the manager are checked, but singleOidConfiguration is not, so a generator
        // can be built without a configuration.
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(customOidPollingConfigurationManager);

        this.severity = severity;
        this.userThreshold = userThreshold;
        this.singleOidConfiguration = singleOidConfiguration;
        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
    }

    @Override
    public void process(SingleDeviceProcessedOidPollResults data) {
        ValidationUtils.checkNull(data);

        if (this.singleOidConfiguration == null) {
            return;
        }

        // The manager is consulted on every call, so a configuration detached from the device
        // after this generator was built stops producing events without the generator being
        // rebuilt.
        if (!customOidPollingConfigurationManager.isValidAssociatedOid(data.getDeviceSerial(), singleOidConfiguration)) {
            // case: the oidConfig associated with this alert is no longer associated with the source device
            return;
        }

        // One result set can forward several events, one for each matching result that has a
        // processed value.
        for (ProcessedOid processedOid : data.getResults()) {

            // Both checks must pass: the configured value must equal the OID of the result's
            // previous raw poll, and the processing types must be equal.
            if (!this.singleOidConfiguration.getValue().equals(processedOid.getPreviousResult().getOid())
                    || !this.singleOidConfiguration.getProcessingType().equals(processedOid.getProcessingType())) {
                continue;
            }
            Number processedValue = processedOid.getProcessedValue();
            // Results without a processed value are skipped silently.
            if (processedValue != null) {
                OidPollResultImpl rawResult = processedOid.getPreviousResult();
                ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(
                        this.userThreshold, processedValue);
                // thresholdBreached receives the configured threshold and the timestamp comes from
                // the raw poll result's instant. The value is widened to double, so a processed
                // Long of 1500 is stored as 1500.0.
                CustomOidAlertPayload customOidAlertPayload = new CustomOidAlertPayload(
                        data.getDeviceSerial(),
                        singleOidConfiguration.getName(),
                        singleOidConfiguration.getId(), rawResult.getOid(),
                        this.userThreshold, rawResult.getInstant(), processedValue.doubleValue(),
                        thresholdEvaluationResult
                );
                forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, customOidAlertPayload));
            }
        }

    }

    @Immutable
    @BsonDiscriminator
    public static final class CustomOidAlertPayload implements DeviceEventPayload {

        private final DeviceSerial deviceSerial;
        private final String name;
        private final UUID configId;
        private final Oid oid;
        /**
         * Holds the configured threshold, not the polled reading, which is kept in value.
         */
        private final Integer thresholdBreached;
        private final Instant timeStamp;
        private final Double value;
        private final ThresholdEvaluationResult thresholdEvaluationResult;

        @BsonCreator
        public CustomOidAlertPayload(@BsonProperty("deviceSerial") DeviceSerial deviceSerial, @BsonProperty("name") String name,
                                     @BsonProperty("configId") UUID configId, @BsonProperty("oid") Oid oid,
                                     @BsonProperty("thresholdBreached") Integer thresholdBreached, @BsonProperty("timeStamp") Instant timeStamp,
                                     @BsonProperty("value") Double value,
                                     @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(name);
            ValidationUtils.checkNull(configId);
            ValidationUtils.checkNull(oid);
            ValidationUtils.checkNull(thresholdBreached);
            ValidationUtils.checkNull(timeStamp);
            ValidationUtils.checkNull(value);
            ValidationUtils.checkNull(thresholdEvaluationResult);
            this.deviceSerial = deviceSerial;
            this.name = name;
            this.configId = configId;
            this.oid = oid;
            this.thresholdBreached = thresholdBreached;
            this.timeStamp = timeStamp;
            this.value = value;
            this.thresholdEvaluationResult = thresholdEvaluationResult;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(name = "OID Name", show = DisplayField.Show.LATEST)
        public String getName() {
            return name;
        }

        public UUID getConfigId() {
            return configId;
        }

        public Oid getOid() {
            return oid;
        }

        @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
        public Integer getThresholdBreached() {
            return thresholdBreached;
        }

        public Instant getTimeStamp() {
            return timeStamp;
        }

        public Double getValue() {
            return value;
        }

        public ThresholdEvaluationResult getThresholdEvaluationResult() {
            return thresholdEvaluationResult;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CustomOidAlertPayload that = (CustomOidAlertPayload) o;
            // Every field counts toward equality, including timeStamp, so payloads from two polls
            // with the same value still differ. The evaluation result is compared by identity.
            return Objects.equals(deviceSerial, that.deviceSerial)
                    && Objects.equals(name, that.name)
                    && Objects.equals(configId, that.configId)
                    && Objects.equals(oid, that.oid)
                    && Objects.equals(thresholdBreached, that.thresholdBreached)
                    && Objects.equals(timeStamp, that.timeStamp)
                    && Objects.equals(value, that.value)
                    && thresholdEvaluationResult == that.thresholdEvaluationResult;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceSerial, name, configId, oid, thresholdBreached, timeStamp, value, thresholdEvaluationResult);
        }

        @Override
        public String toString() {
            return "CustomOidAlertPayload{"
                    + "deviceSerial=" + deviceSerial
                    + ", name='" + name + '\''
                    + ", configId=" + configId
                    + ", oid=" + oid
                    + ", thresholdBreached=" + thresholdBreached
                    + ", timeStamp=" + timeStamp
                    + ", value=" + value
                    + ", thresholdEvaluationResult=" + thresholdEvaluationResult
                    + '}';
        }
    }
}
