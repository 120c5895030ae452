/*
 * Turns poll results into alert events for routing-protocol polls that reported an error. process
 * walks each result's data objects and maps the exact class of each one to EIGRP, OSPF or IS-IS.
 * It skips every other object and any whose stats show no error. For each failing object it
 * forwards one RoutingPollErrorEvent, tagged with this generator's identifier type, its id and the
 * configured severity. Forwarded events go to the processor built in the constructor by
 * makeAsynchronousTimeOverThresholdProcessor. RoutingPollErrorEvent is an immutable payload mapped
 * to BSON, and its getters are exposed as alert display fields.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator.RoutingProtocol;
import com.melritix.lanet.server.core.alerts2.processors.RoutingPollErrorAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.EIGRPDataObject2;
import com.melritix.lanet.server.poller.data.ISISDataObject2;
import com.melritix.lanet.server.poller.data.OSPFDataObject2;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class RoutingPollErrorEventGenerator extends AbstractSingleEventGenerator<PollerResults, RoutingPollErrorEventGenerator.RoutingPollErrorEvent> {

  /**
   * Label attached to every event this generator forwards; it is checked with
   * ValidationUtils.checkNull before it is stored.
   */
  private final DefaultAlertLabel severity;

  public RoutingPollErrorEventGenerator(
      UUID identifierId,
      DefaultAlertLabel severity,
      Integer timeOverMinutes,
      ApplicationNameExtractionService applicationNameExtractionService) {
    // Fixes the source type as POLL_DATA_OBJECT and the identifier type as ROUTING_POLL_ERROR. It
    // wraps a RoutingPollErrorAlertProcessor with the time-over threshold in minutes.
    super(
            identifierId,
            AlertSourceType.POLL_DATA_OBJECT,
            AlertIdentifierType.ROUTING_POLL_ERROR,
        AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
                new RoutingPollErrorAlertProcessor(),
                timeOverMinutes,
                applicationNameExtractionService));
    ValidationUtils.checkNull(severity);
    this.severity = severity;
  }

  @Override
  public void process(PollerResults pollerResults) {
    // A null result produces no events instead of failing.
    if (pollerResults == null) {
      return;
    }

    for (DataObject dataObject : pollerResults.getDataObjects()) {
      // Null entries in the data-object list are skipped.
      if (dataObject == null) {
        continue;
      }

      RoutingProtocol routingProtocol = null;
      // The exact class is compared, so a subclass of one of these data object classes matches no
      // branch and is skipped below.
      if (dataObject.getClass() == EIGRPDataObject2.class) {
        routingProtocol = RoutingProtocol.EIGRP;
      }
      else if (dataObject.getClass() == OSPFDataObject2.class) {
        routingProtocol = RoutingProtocol.OSPF;
      }
      else if (dataObject.getClass() == ISISDataObject2.class) {
        routingProtocol = RoutingProtocol.ISIS;
      }
      else {
        // Any other data object is not a routing poll and yields no event.
        continue;
      }

      PollStats stats = dataObject.getStats();
      // Only polls whose stats report an error produce an event.
      if (!stats.hasError()) {
        continue;
      }

      String errorMessage = stats.getErrorMessage();
      // One event is forwarded per failing object. A result where both the OSPF and IS-IS polls of
      // one device failed therefore forwards two events.
      final RoutingPollErrorEvent errorEvent = new RoutingPollErrorEvent(dataObject.getDeviceSerial(), routingProtocol, errorMessage);
      forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, errorEvent));
    }
  }

  @Immutable
  @BsonDiscriminator
  public static final class RoutingPollErrorEvent implements DeviceEventPayload {

    private final DeviceSerial deviceSerial;
    private final RoutingProtocol protocol;
    private final String errorMessage;

    @BsonCreator
    public RoutingPollErrorEvent(
        @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
        @BsonProperty("protocol") RoutingProtocol protocol,
        @BsonProperty("errorMessage") String errorMessage) {
      // All three fields are passed to ValidationUtils.checkAllNull, including when the object is
      // rebuilt from BSON.
      ValidationUtils.checkAllNull(deviceSerial, protocol, errorMessage);
      this.deviceSerial = deviceSerial;
      this.protocol = protocol;
      this.errorMessage = errorMessage;
    }

    /**
     * Each getter annotated with DisplayField becomes a named field on the alert, shown with
     * Show.LATEST.
     */
    @DisplayField(name = "Device", show = DisplayField.Show.LATEST)
    @Override
    public DeviceSerial getDeviceSerial() {
      return deviceSerial;
    }

    @DisplayField(name = "Protocol", show = DisplayField.Show.LATEST)
    public RoutingProtocol getProtocol() {
      return protocol;
    }

    @DisplayField(name = "Error Message", show = DisplayField.Show.LATEST)
    public String getErrorMessage() {
      return errorMessage;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      RoutingPollErrorEvent that = (RoutingPollErrorEvent) o;
      // protocol is an enum constant, so reference comparison is enough; the other two fields use
      // Objects.equals.
      return Objects.equals(deviceSerial, that.deviceSerial) &&
          protocol == that.protocol &&
          Objects.equals(errorMessage, that.errorMessage);
    }

    @Override
    public int hashCode() {
      return Objects.hash(deviceSerial, protocol, errorMessage);
    }

    @Override
    public String toString() {
      return "RoutingPollErrorEvent{" +
          "deviceSerial=" + deviceSerial +
          ", protocol=" + protocol +
          ", errorMessage='" + errorMessage + '\'' +
        '}';
    }
  }

}
