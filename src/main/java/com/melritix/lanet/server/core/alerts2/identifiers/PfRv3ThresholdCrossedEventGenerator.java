/*
 * Turns flow data records into threshold-crossing alert events for a device. The constructor gives
 * the base class a fresh cache, a template filter, an event creator and the exporter error
 * handler. It also passes an asynchronous time-over processor that wraps the alert processor with
 * the minutes setting and the application name extraction service. The creator reads delay, loss,
 * byte loss, jitter, record time and an unreachable flag from each flow record, picks one
 * threshold type, and builds an event only when all six values are present. Each event keeps its
 * raw data record until withApplicationNameAndWithoutDataRecord resolves an application name from
 * it and drops it.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.CustomDisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.PfRv3ThresholdCrossedTypeToDisplayString;
import com.melritix.lanet.server.core.alerts2.processors.PfRv3ThresholdCrossedAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.annotation.concurrent.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class PfRv3ThresholdCrossedEventGenerator
        extends FlowAlertingEventGenerator<PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent> {
    /**
     * Element set for the PfR event kind of template; IPV4_BR_ADDR is also in the TCA set below,
     * so this set is not disjoint from it.
     */
    private static final List<InfoElementId> REQUIRED_IPFIX_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(SnmpInfoElements.PFR_REASON_ID.getId(), SnmpInfoElements.PFR_STATUS.getId(), SnmpInfoElements.IPV4_BR_ADDR.getId());

    /**
     * Element set for the threshold-crossing kind of template; a template must carry all thirteen,
     * in the forms built by makeIpFixAndNetflow, to pass the TCA filter.
     */
    private static final List<InfoElementId> REQUIRED_TCA_INFO_ELEMENT_IDS = CollectionUtils.toImmutableList(SnmpInfoElements.TIME_ABS_MONITOR_START.getId(),
                                                                                                             SnmpInfoElements.DESTINATION_SITE_ID.getId(),
                                                                                                             SnmpInfoElements.SOURCE_SITE_ID.getId(),
                                                                                                             SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId(),
                                                                                                             SnmpInfoElements.FRACTION_LOST.getId(),
                                                                                                             SnmpInfoElements.ONE_WAY_DELAY.getId(),
                                                                                                             SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId(),
                                                                                                             SnmpInfoElements.VENDOR4.getId(),
                                                                                                             SnmpInfoElements.FW_DST_VRF.getId(),
                                                                                                             SnmpInfoElements.IPV4_BR_ADDR.getId(),
                                                                                                             SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
                                                                                                             SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
                                                                                                             SnmpInfoElements.OUTPUT_SNMP.getId());
    /**
     * Shared by every generator instance; a template passes when it satisfies either element set,
     * so records reaching the creator may lack some of the values it reads.
     */
    private static final TemplateFilter TEMPLATE_FILTER = new TemplateFilter() {
        private final TemplateFilter pfrEventTemplateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(REQUIRED_IPFIX_INFO_ELEMENT_IDS));
        private final TemplateFilter tcaTemplateFilter = new RequiredInfoElementSetsFilter(SnmpInfoElements.makeIpFixAndNetflow(REQUIRED_TCA_INFO_ELEMENT_IDS));

        @Override
        public boolean accept(BareTemplate template) {
            // The TCA filter runs first and the PfR filter runs only if it rejects; the result is
            // the same either way, since this is a plain OR.
            return tcaTemplateFilter.accept(template) || pfrEventTemplateFilter.accept(template);
        }
    };

    /**
     * Each generator gets its own cache and creator, while the template filter is the static one;
     * timeOverMinutes and the extraction service go only to the time-over processor.
     */
    public PfRv3ThresholdCrossedEventGenerator(UUID identifierId, DefaultAlertLabel severity, ExporterPacketErrorHandler errorHandler, Integer timeOverMinutes, ApplicationNameExtractionService applicationNameExtractionService) {
        super(identifierId,
              AlertIdentifierType.PFRV3_THRESHOLD,
              severity,
              new PfRv3ThresholdCrossedEventCache(),
              TEMPLATE_FILTER,
              new PfRv3ThresholdCrossedEventCreator(),
              errorHandler,
              AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new PfRv3ThresholdCrossedAlertProcessor(), timeOverMinutes, applicationNameExtractionService));
    }

    /**
     * Used by the base class to map a record and its device to an event, with null meaning no
     * event for that record.
     */
    static class PfRv3ThresholdCrossedEventCreator implements BiFunction<DataRecord, DeviceSerial, PfRv3ThresholdCrossedEvent> {
        @Override
        @SuppressWarnings("java:S3776")
        public PfRv3ThresholdCrossedEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
            ValidationUtils.checkAllNull(dataRecord, deviceSerial);

            // Records for which isFlowRecord is false skip every extractor and fall through to the
            // null result.
            if (dataRecord.isFlowRecord()) {
                // Fields
                final Long oneWayDelay = DataRecordExtractors.ONE_WAY_DELAY
                        .extract(dataRecord);
                final Float packetLossPercent = DataRecordExtractors.PACKET_LOSS_PERCENT
                        .extract(dataRecord);
                final Float transByteDropRate = DataRecordExtractors.TRANS_BYTES_LOST_PERCENT
                        .extract(dataRecord);
                // The raw jitter mean is divided by 1000F, so 2500 becomes 2.5F, which the event
                // later shows with an "ms" format.
                final Float jitterMean = DataRecordExtractors.RTP_JITTER_MEAN_INFO_ELEMENT
                        .andThen(Extractor.forFunction(jitterMeanMicros -> jitterMeanMicros / 1000F))
                        .extract(dataRecord);
                final Long flowRecordTime = DataRecordExtractors.TIME_MILLIS
                        .extract(dataRecord);
                final Boolean isUnreachable = DataRecordExtractors.PFRV3_UNREACHABLE_FLAG
                        .extract(dataRecord);

                // The first positive measure wins, in the order delay, then packet or byte loss,
                // then jitter, then the unreachable flag. For example, delay 0, packet loss 1.5
                // and jitter 3.0 give PACKET_LOSS. All zeros with the flag false leave UNKNOWN.
                PfRv3ThresholdCrossedType tcaType = PfRv3ThresholdCrossedType.UNKNOWN;
                if (oneWayDelay != null && oneWayDelay > 0) {
                    tcaType = PfRv3ThresholdCrossedType.DELAY;
                } else if ((packetLossPercent != null && packetLossPercent > 0.0f)
                        || (transByteDropRate != null && transByteDropRate > 0.0f)) {
                    tcaType = PfRv3ThresholdCrossedType.PACKET_LOSS;
                } else if (jitterMean != null && jitterMean > 0.0f) {
                    tcaType = PfRv3ThresholdCrossedType.JITTER;
                } else if (isUnreachable != null && isUnreachable) {
                    tcaType = PfRv3ThresholdCrossedType.UNREACHABLE;
                }

                // The type is chosen before this check, but an event is built only when all six
                // extracted values are non-null. A record with a positive delay and no jitter
                // value still yields null.
                if (oneWayDelay != null && packetLossPercent != null && transByteDropRate != null
                    && jitterMean != null && isUnreachable != null && flowRecordTime != null) {
                    // The application name starts as the literal "unknown", and the record is
                    // attached so that withApplicationNameAndWithoutDataRecord can derive the real
                    // name later.
                    return new PfRv3ThresholdCrossedEvent(deviceSerial,
                                                          tcaType,
                                                          oneWayDelay,
                                                          packetLossPercent,
                                                          jitterMean, flowRecordTime,
                                                          transByteDropRate,
                                                          isUnreachable, "unknown",
                                                          dataRecord);
                }
            }


            // Reached for non-flow records and for flow records missing any of the six values.
            return null;
        }
    }

    /**
     * Immutable payload that the BSON codec can rebuild through the annotated constructor; its
     * getters marked with DisplayField supply the alert's display values.
     */
    @BsonDiscriminator
    @Immutable
    public static class PfRv3ThresholdCrossedEvent implements DeviceEventPayload, FlowEventPayload {
        private final DeviceSerial deviceSerial;
        private final PfRv3ThresholdCrossedType tcaType;
        /**
         * The constructor takes boxed arguments but these fields are primitives, so unboxing a
         * null argument into them would throw NullPointerException.
         */
        private final long oneWayDelay;
        private final float packetLossPercent;
        private final float jitterMean;
        private final Long flowRecordTime;
        private final float transByteDropPercent;
        private final boolean unreachable;
        /**
         * Not part of the constructor's check, so it can be null; it holds "unknown" until
         * withApplicationNameAndWithoutDataRecord replaces it.
         */
        private final String applicationName;
        /**
         * Also left out of the check; it becomes null once the application name has been resolved,
         * which is what withApplicationNameAndWithoutDataRecord tests for.
         */
        private final DataRecord dataRecord;

        @BsonCreator
        public PfRv3ThresholdCrossedEvent(@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
                                          @BsonProperty("tcaType") PfRv3ThresholdCrossedType tcaType,
                                          @BsonProperty("oneWayDelay") Long oneWayDelay,
                                          @BsonProperty("packetLossPercent") Float packetLossPercent,
                                          @BsonProperty("jitterMean") Float jitterMean,
                                          @BsonProperty("flowRecordTime") Long flowRecordTime,
                                          @BsonProperty("transByteDropPercent") Float transByteDropPercent,
                                          @BsonProperty("unreachable") Boolean unreachable,
                                          @BsonProperty("applicationName") String applicationName,
                                          @BsonProperty("dataRecord") DataRecord dataRecord) {
            // Only the measurement, identity and time arguments are passed here; applicationName
            // and dataRecord are deliberately left out.
            ValidationUtils.checkAllNull(deviceSerial, tcaType, oneWayDelay, packetLossPercent, jitterMean, flowRecordTime, transByteDropPercent, unreachable);
            this.deviceSerial = deviceSerial;
            this.tcaType = tcaType;
            this.oneWayDelay = oneWayDelay;
            this.packetLossPercent = packetLossPercent;
            this.jitterMean = jitterMean;
            this.flowRecordTime = flowRecordTime;
            this.transByteDropPercent = transByteDropPercent;
            this.unreachable = unreachable;
            this.applicationName = applicationName;
            this.dataRecord = dataRecord;
        }

        @Override
        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        @DisplayField(name = "Cisco IWAN Threshold Type",
                show = DisplayField.Show.LATEST)
        @CustomDisplayField(PfRv3ThresholdCrossedTypeToDisplayString.class)
        public PfRv3ThresholdCrossedType getTcaType() {
            return tcaType;
        }

        @DisplayField(name = "One Way Delay",
                show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%d ms")
        public long getOneWayDelay() {
            return oneWayDelay;
        }

        @DisplayField(name = "Packet Loss Percent",
                show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public float getPacketLossPercent() {
            return packetLossPercent;
        }

        @DisplayField(name = " Jitter Mean",
                show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f ms")
        public float getJitterMean() {
            return jitterMean;
        }

        @DisplayField(name = "Bytes Lost Percent",
                show = DisplayField.Show.LATEST)
        @DisplayFieldStringFormat("%.2f %%")
        public float getTransByteDropPercent() {
            return transByteDropPercent;
        }

        @DisplayField(name = "Was Unreachable",
                show = DisplayField.Show.LATEST)
        public boolean isUnreachable() {
            return unreachable;
        }

        @DisplayField(name = "Application",
                show = DisplayField.Show.LATEST)
        public String getApplicationName() {
            return applicationName;
        }

        public DataRecord getDataRecord() {
            return dataRecord;
        }

        @Override
        public Long getFlowRecordTime() {
            return flowRecordTime;
        }

        /**
         * Builds a copy whose name comes from extractApplicationName on the record and whose
         * record is null. When the record is already null it returns this, so a second call keeps
         * the first resolved name and does not query the service again.
         */
        @Override
        public PfRv3ThresholdCrossedEvent withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
            ValidationUtils.checkNull(applicationNameExtractionService);
            if (dataRecord != null) {
                return new PfRv3ThresholdCrossedEvent(deviceSerial,
                                                      tcaType,
                                                      oneWayDelay,
                                                      packetLossPercent,
                                                      jitterMean,
                                                      flowRecordTime,
                                                      transByteDropPercent,
                                                      unreachable,
                                                      applicationNameExtractionService.extractApplicationName(dataRecord),
                                                      null);
            }
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses exact class comparison rather than instanceof, so instances of a subclass never
            // equal an instance of this class.
            if (o == null || getClass() != o.getClass()) return false;
            PfRv3ThresholdCrossedEvent that = (PfRv3ThresholdCrossedEvent) o;
            // The primitive fields are boxed here, so floats compare by Float.equals: NaN equals
            // NaN, and 0.0F differs from -0.0F. The dataRecord field is included, so an event
            // before name resolution never equals its resolved copy.
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                   Objects.equals(tcaType, that.tcaType) &&
                   Objects.equals(oneWayDelay, that.oneWayDelay) &&
                   Objects.equals(packetLossPercent, that.packetLossPercent) &&
                   Objects.equals(jitterMean, that.jitterMean) &&
                   Objects.equals(flowRecordTime, that.flowRecordTime) &&
                   Objects.equals(transByteDropPercent, that.transByteDropPercent) &&
                   Objects.equals(unreachable, that.unreachable) &&
                   Objects.equals(applicationName, that.applicationName) &&
                   Objects.equals(dataRecord, that.dataRecord);
        }

        @Override
        public int hashCode() {
            // Uses the same ten fields as equals, keeping the two consistent for hash-based
            // collections.
            return Objects.hash(deviceSerial, tcaType, oneWayDelay, packetLossPercent, jitterMean, flowRecordTime, transByteDropPercent, unreachable, applicationName, dataRecord);
        }

        @Override
        public String toString() {
            return "PfRv3ThresholdCrossedEvent{" +
                   "deviceSerial=" + deviceSerial +
                   ", tcaType=" + tcaType +
                   ", oneWayDelay=" + oneWayDelay +
                   ", packetLossPercent=" + packetLossPercent +
                   ", jitterMean=" + jitterMean +
                   ", flowRecordTime=" + flowRecordTime +
                   ", transByteDropPercent=" + transByteDropPercent +
                   ", unreachable=" + unreachable +
                   ", applicationName='" + applicationName +
                   ", dataRecord=" + dataRecord +
                   '}';
        }
    }

    /**
     * The threshold kinds that the creator can assign, each paired with the text returned by
     * getDisplayName; UNKNOWN is used when no measure is positive and the flag is false.
     */
    public enum PfRv3ThresholdCrossedType {
        UNKNOWN("Unknown"),
        UNREACHABLE("Unreachable"),
        JITTER("Jitter"),
        DELAY("Delay"),
        PACKET_LOSS("Packet Loss");

        private final String displayName;

        PfRv3ThresholdCrossedType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
