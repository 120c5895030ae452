/*
 * Builds max-interarrival-jitter events from flow data records for the MEDIA_JITTER_MAX alert
 * type. The generator passes its superclass a template filter, a per-record event creator, an
 * event cache and an asynchronous time-over-threshold processor that wraps
 * MediaJitterMaxAlertProcessor. For each qualifying record, the creator makes an immutable
 * MediaJitterMaxEvent. The event carries the jitter in milliseconds, the threshold verdict, DSCP,
 * five-tuple and record time. Each event keeps its source DataRecord until
 * withApplicationNameAndWithoutDataRecord swaps it for a derived application name.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.MediaJitterMaxAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class MediaJitterMaxEventGenerator extends FlowAlertingEventGenerator<MediaJitterMaxEventGenerator.MediaJitterMaxEvent>{

  /**
   * The three requirements match what apply reads: the max-jitter element, the DSCP and the
   * five-tuple fields. They are combined through AndTemplateFilter.
   */
  private static final TemplateFilter TEMPLATE_FILTER = new AndTemplateFilter(
      new RequiredInfoElementIdsFilter(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId()),
      SharedTemplateFilters.DSCP_REQUIRED_FILTER,
      SharedTemplateFilters.FIVE_TUPLE_REQUIRED_FILTER
  );

  /**
   * threshold is in milliseconds, the unit apply converts jitter to before comparing. It is also
   * stored in each event as userThreshold and shown with "%d ms". timeOverMinutes and the name
   * service go only to the asynchronous processor wrapping MediaJitterMaxAlertProcessor.
   */
  public MediaJitterMaxEventGenerator(
      UUID id, DefaultAlertLabel severity, int threshold,
      ExporterPacketErrorHandler errorHandler, Integer timeOverMinutes,
      ApplicationNameExtractionService applicationNameExtractionService) {
    super(id, AlertIdentifierType.MEDIA_JITTER_MAX, severity, new MediaJitterMaxAlertingEventCache(),
        TEMPLATE_FILTER, new MediaJitterMaxEventCreator(threshold),
        errorHandler,
        AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new MediaJitterMaxAlertProcessor(), timeOverMinutes, applicationNameExtractionService)
    );
  }

  /**
   * Maps one data record plus the device serial to an event, or to null when no event applies. The
   * threshold is fixed per instance, so a different threshold needs a new creator.
   */
  static class MediaJitterMaxEventCreator implements BiFunction<DataRecord, DeviceSerial, MediaJitterMaxEvent> {
    private final int threshold;

    public MediaJitterMaxEventCreator(int threshold) {
      this.threshold = threshold;
    }

    @Override
    public MediaJitterMaxEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
      // dataRecord must not be null. deviceSerial is not checked here and is copied into the event
      // as given.
      ValidationUtils.checkNull(dataRecord);
      if (dataRecord.isFlowRecord()) {
        // microseconds to milliseconds
        Float jitterMaxInMs = DataRecordExtractors.INTERARRIVAL_JITTER_MAX_MICRO.andThen(Extractor.extractOrNull(source -> source.longValue() / 1000f)).extract(dataRecord);
        // The division uses a float divisor, so fractions survive: 25500 µs becomes 25.5 ms, where
        // long division would give 25. A null here means the record yielded no jitter value, and
        // no event is made.
        if (jitterMaxInMs != null) {
          Dscp dscp = DataRecordExtractors.DSCP.extract(dataRecord);
          // The millisecond value is evaluated against the integer threshold, for example 25.5 ms
          // against a configured 30.
          ThresholdEvaluationResult evaluationResult = LabeledAlertThreshold.evaluateThreshold(threshold, jitterMaxInMs);
          EventGeneratedFiveTuple fiveTuple = EventGeneratedFiveTuple.extractFiveTuple(dataRecord);
          Long flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);
          // Every new event gets the literal "unknown". withApplicationNameAndWithoutDataRecord is
          // where a name is derived from the data record passed in below.
          String applicationName = "unknown";
          return new MediaJitterMaxEvent(deviceSerial, dscp, jitterMaxInMs, evaluationResult, fiveTuple, flowRecordTime, applicationName, dataRecord, threshold);
        }
      }
      // Null covers both non-flow records and flow records without a jitter value.
      return null;
    }
  }

  /**
   * Immutable payload for one jitter reading. BsonCreator and the BsonProperty names let the BSON
   * codec rebuild it from stored fields, so renaming a property stops documents written under the
   * old name from mapping.
   */
  @Immutable
  public static final class MediaJitterMaxEvent implements DeviceEventPayload, FlowEventPayload {
      private final DeviceSerial deviceSerial;
      private final Dscp dscp;
      private final float jitterMax;
      private final ThresholdEvaluationResult thresholdEvaluationResult;
      private final EventGeneratedFiveTuple fiveTuple;
      private final Long flowRecordTime;
      private final String applicationName;
      private final DataRecord dataRecord;
      private final int userThreshold;

      /**
       * jitterMax arrives as a boxed Float and is unboxed into the float field, so passing null
       * throws NullPointerException during construction.
       */
      @BsonCreator
      public MediaJitterMaxEvent(
          @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
          @BsonProperty("dscp") Dscp dscp,
          @BsonProperty("jitterMax") Float jitterMax,
          @BsonProperty("thresholdEvaluationResult") ThresholdEvaluationResult thresholdEvaluationResult,
          @BsonProperty("fiveTuple") EventGeneratedFiveTuple fiveTuple,
          @BsonProperty("flowRecordTime") Long flowRecordTime,
          @BsonProperty("applicationName") String applicationName,
          @BsonProperty("dataRecord") DataRecord dataRecord,
          @BsonProperty("userThreshold") int userThreshold) {
          this.deviceSerial = deviceSerial;
          this.dscp = dscp;
          this.jitterMax = jitterMax;
          this.thresholdEvaluationResult = thresholdEvaluationResult;
          this.fiveTuple = fiveTuple;
          this.flowRecordTime = flowRecordTime;
          this.applicationName = applicationName;
          this.dataRecord = dataRecord;
          this.userThreshold = userThreshold;
      }

      @Override
      public DeviceSerial getDeviceSerial() {
          return deviceSerial;
      }

      @DisplayField(name = "DSCP", show = DisplayField.Show.LATEST)
      public Dscp getDscp() {
          return dscp;
      }

      /**
       * "%.2f ms" renders a jitter of 25.5 as "25.50 ms".
       */
      @DisplayField(name = "Jitter Max", show = DisplayField.Show.LATEST)
      @DisplayFieldStringFormat("%.2f ms")
      public float getJitterMax() {
          return jitterMax;
      }

      public ThresholdEvaluationResult getThresholdEvaluationResult() {
          return thresholdEvaluationResult;
      }

      public EventGeneratedFiveTuple getFiveTuple() {
          return fiveTuple;
      }

      @Override
      public Long getFlowRecordTime() {
          return flowRecordTime;
      }

      @DisplayField(name = "Application", show = DisplayField.Show.LATEST)
      public String getApplicationName() {
          return applicationName;
      }

      public DataRecord getDataRecord() {
          return dataRecord;
      }

      @DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
      @DisplayFieldStringFormat("%d ms")
      public int getUserThreshold() {
          return userThreshold;
      }

      /**
       * Returns a copy whose application name is derived from the held data record and whose
       * record is dropped. When the record is already null, the event itself is returned, so
       * calling again on the copy does no second extraction. The service must be non-null even in
       * that case.
       */
      @Override
      public MediaJitterMaxEvent withApplicationNameAndWithoutDataRecord(
          ApplicationNameExtractionService applicationNameExtractionService) {
          ValidationUtils.checkNull(applicationNameExtractionService);
          if (dataRecord != null) {
            return new MediaJitterMaxEvent(
                deviceSerial, dscp, jitterMax, thresholdEvaluationResult, fiveTuple,
                flowRecordTime, applicationNameExtractionService.extractApplicationName(dataRecord), null, userThreshold);
          }
          return this;
      }

      /**
       * All nine fields take part, including dataRecord, so an event and the copy made by
       * withApplicationNameAndWithoutDataRecord are never equal. Float.compare treats NaN as equal
       * to itself and 0.0 as different from -0.0, which agrees with the boxed-float hash used in
       * hashCode.
       */
      @Override
      public boolean equals(Object o) {
          if (this == o) {
              return true;
          }
          if (!(o instanceof MediaJitterMaxEvent)) {
              return false;
          }
          MediaJitterMaxEvent that = (MediaJitterMaxEvent) o;
          return Float.compare(that.jitterMax, jitterMax) == 0 &&
              Objects.equals(deviceSerial, that.deviceSerial) &&
              Objects.equals(dscp, that.dscp) &&
              thresholdEvaluationResult == that.thresholdEvaluationResult &&
              Objects.equals(fiveTuple, that.fiveTuple) &&
              Objects.equals(flowRecordTime, that.flowRecordTime) &&
              Objects.equals(applicationName, that.applicationName) &&
              Objects.equals(dataRecord, that.dataRecord) &&
              userThreshold == that.userThreshold;
      }

      @Override
      public int hashCode() {
          return Objects.hash(deviceSerial, dscp, jitterMax, thresholdEvaluationResult, fiveTuple, flowRecordTime, applicationName, dataRecord, userThreshold);
      }

      @Override
      public String toString() {
        return "MediaJitterMaxEvent{" +
            "deviceSerial=" + deviceSerial +
            ", dscp=" + dscp +
            ", jitterMax=" + jitterMax +
            ", thresholdEvaluationResult=" + thresholdEvaluationResult +
            ", fiveTuple=" + fiveTuple +
            ", flowRecordTime=" + flowRecordTime +
            ", applicationName='" + applicationName +
            ", dataRecord=" + dataRecord +
            ", userThreshold=" + userThreshold +
            '}';
      }
  }
}
