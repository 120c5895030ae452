/*
 * Builds SD-WAN path change alert events from flow data records. The constructor gives
 * FlowAlertingEventGenerator a template filter that requires twelve info elements, the replacing
 * event cache, createEvent as the function that turns a record into an event, and a processor
 * wrapped with the time-over threshold. createEvent turns each flow record into an SdwanPathChange
 * by reading its fields through extractors, and it returns null for non-flow records and for
 * records whose border router address is 0.0.0.0. Each payload carries the raw DataRecord and the
 * name "unknown" until withApplicationNameAndWithoutDataRecord resolves the application name and
 * returns a copy without the record. The public BSON constructor rebuilds stored events field by
 * field.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.type.pfr.Pfrv3Utils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.processors.SdwanPathChangeAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class SdwanPathChangeEventGenerator extends FlowAlertingEventGenerator<SdwanPathChangeEventGenerator.SdwanPathChange> {

  /**
   * Sentinel compared against each event's border router address in createEvent.
   */
  private static final Ipv4Address INVALID_BR_IP_ADDRESS = new Ipv4Address("0.0.0.0");
  /**
   * Info elements a record's template must carry; the list is given to
   * RequiredInfoElementIdsFilter to build TEMPLATE_FILTER for the base class.
   */
  private static final List<InfoElementId> REQUIRED_INFO_ELEMENT_IDS = Arrays.asList(
    SnmpInfoElements.TIME_ABS_MONITOR_START.getId(),
    SnmpInfoElements.IPV4_DST_PREFIX.getId(),
    SnmpInfoElements.APPLICATION_ID.getId(),
    SnmpInfoElements.DESTINATION_SITE_ID.getId(),
    SnmpInfoElements.SOURCE_SITE_ID.getId(),
    SnmpInfoElements.FW_DST_VRF.getId(),
    SnmpInfoElements.IPV4_BR_ADDR.getId(),
    SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
    SnmpInfoElements.DST_MASK.getId(),
    SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
    SnmpInfoElements.OUTPUT_SNMP.getId(),
    SnmpInfoElements.PFR_PATH_LABEL.getId());

  private static final TemplateFilter TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(REQUIRED_INFO_ELEMENT_IDS);

  public SdwanPathChangeEventGenerator(
      UUID id,
      DefaultAlertLabel severity,
      ExporterPacketErrorHandler errorHandler,
      Integer timeOverMinutes,
      ApplicationNameExtractionService applicationNameExtractionService) {

    super(
        id,
        AlertIdentifierType.SDWAN_PATH_CHANGE,
        severity,
        new SdwanPathChangeAlertingEventCache(),
        TEMPLATE_FILTER,
        SdwanPathChangeEventGenerator::createEvent,
        errorHandler,
      AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(
              new SdwanPathChangeAlertProcessor(),
              timeOverMinutes,
              applicationNameExtractionService));
  }

  /**
   * Returns null in two cases: the record is not a flow record, or its border router address
   * equals INVALID_BR_IP_ADDRESS. Otherwise it returns the built event.
   */
  private static SdwanPathChange createEvent(DataRecord dataRecord, DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(dataRecord);
    ValidationUtils.checkNull(deviceSerial);
    if (!dataRecord.isFlowRecord()) {
      return null;
    }

    // The event is built before the address check because the border router address is only read
    // during construction.
    final SdwanPathChange sdwanPathChange = new SdwanPathChange(deviceSerial, dataRecord);

    // Records carrying the 0.0.0.0 border router address are ignored.
    if (!INVALID_BR_IP_ADDRESS.equals(sdwanPathChange.getBorderRouterIp())) {
      return sdwanPathChange;
    }

    return null;
  }

  @Immutable
  public static class SdwanPathChange implements DeviceEventPayload, FlowEventPayload {

    private final DeviceSerial deviceSerial;
    /**
     * Holds -1 when the record gives a null start time; getFlowRecordTime returns it boxed.
     */
    private final long timestamp;
    private final Long appId;
    private final Ipv4Address destinationIp;
    private final Ipv4Address destinationPrefix;
    private final Ipv4Address mcIp;
    /**
     * Holds -1 when the VRF element extracts as null.
     */
    private final int vrfId;
    private final Ipv4Address borderRouterIp;
    private final String newServiceProvider;
    /**
     * Holds -1 when the mask element extracts as null.
     */
    private final int destinationPrefixMask;
    private final Dscp dscp;
    private final String pfrLabelIdentifier;
    /**
     * Holds "unknown" on events built from a record; the real name is set only by
     * withApplicationNameAndWithoutDataRecord.
     */
    private final String applicationName;
    /**
     * Kept only until the application name is resolved. Because equals and hashCode include it, an
     * event still holding its record never equals its stripped copy.
     */
    private final DataRecord dataRecord;

    /**
     * Reads every field from the record through an extractor. Numeric elements pass through a
     * function that turns null into -1. For example, a record whose DST_MASK extracts as null
     * yields destinationPrefixMask -1 and not an exception.
     */
    private SdwanPathChange(DeviceSerial deviceSerial, DataRecord dataRecord) {
      this.deviceSerial = deviceSerial;
      // A null UnsignedLong becomes -1; otherwise its longValue is used.
      this.timestamp = DataRecordExtractors.extractInfoElement(SnmpInfoElements.TIME_ABS_MONITOR_START)
          .compose(Extractor.forFunction((UnsignedLong unsignedLong) -> unsignedLong == null ? -1 : unsignedLong.longValue()))
          .extract(dataRecord);
      this.destinationPrefix = DataRecordExtractors.extractInfoElement(SnmpInfoElements.IPV4_DST_PREFIX)
          .extract(dataRecord);
      this.appId = DataRecordExtractors.APPLICATION_ID.extract(dataRecord);
      this.destinationIp = DataRecordExtractors.extractInfoElement(SnmpInfoElements.DESTINATION_SITE_ID)
          .extract(dataRecord);
      this.mcIp = DataRecordExtractors.extractInfoElement(SnmpInfoElements.SOURCE_SITE_ID)
          .extract(dataRecord);
      this.vrfId =  DataRecordExtractors.extractInfoElement(SnmpInfoElements.FW_DST_VRF)
              .compose(Extractor.forFunction((UnsignedInteger vrfId) -> vrfId == null ? -1 : vrfId.intValue()))
              .extract(dataRecord);
      this.borderRouterIp = DataRecordExtractors.extractInfoElement(SnmpInfoElements.IPV4_BR_ADDR)
          .extract(dataRecord);
      // The interface description is cleaned by trimServiceProviderString, so a null value stays
      // null.
      this.newServiceProvider = DataRecordExtractors.extractInfoElement(SnmpInfoElements.INTERFACE_DESCRIPTION)
          .andThen(Extractor.forFunction(this::trimServiceProviderString))
          .extract(dataRecord);
      this.destinationPrefixMask = DataRecordExtractors.extractInfoElement(SnmpInfoElements.DST_MASK)
          .compose(Extractor.forFunction((UnsignedByte dstMask) -> dstMask == null ? -1 : dstMask.intValue()))
          .extract(dataRecord);
      this.dscp = DataRecordExtractors.DSCP
          .extract(dataRecord);
      // The raw path label is run through GeneralExtractors.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED
      // and Pfrv3Utils.createPathLabel to produce the stored string.
      this.pfrLabelIdentifier = DataRecordExtractors.extractInfoElement(SnmpInfoElements.PFR_PATH_LABEL)
          .andThen(GeneralExtractors.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED)
          .compose(Extractor.forFunction(Pfrv3Utils::createPathLabel))
          .extract(dataRecord);
      // Placeholder that withApplicationNameAndWithoutDataRecord replaces.
      this.applicationName = "unknown";
      this.dataRecord = dataRecord;
    }

    /**
     * timestamp, vrfId and destinationPrefixMask are boxed here but unboxed into primitive fields,
     * so they must be non-null. None of the arguments is validated.
     */
    @BsonCreator
    public SdwanPathChange(
        @BsonProperty("deviceSerial") DeviceSerial deviceSerial,
        @BsonProperty("timestamp") Long timestamp,
        @BsonProperty("appId") Long appId,
        @BsonProperty("destinationIp") Ipv4Address destinationIp,
        @BsonProperty("destinationPrefix") Ipv4Address destinationPrefix,
        @BsonProperty("mcIp") Ipv4Address mcIp,
        @BsonProperty("vrfId") Integer vrfId,
        @BsonProperty("borderRouterIp") Ipv4Address borderRouterIp,
        @BsonProperty("newServiceProvider") String newServiceProvider,
        @BsonProperty("destinationPrefixMask") Integer destinationPrefixMask,
        @BsonProperty("dscp") Dscp dscp,
        @BsonProperty("pfrLabelIdentifier") String pfrLabelIdentifier,
        @BsonProperty("applicationName") String applicationName,
        @BsonProperty("dataRecord") DataRecord dataRecord) {
      this.deviceSerial = deviceSerial;
      this.timestamp = timestamp;
      this.appId = appId;
      this.destinationIp = destinationIp;
      this.destinationPrefix = destinationPrefix;
      this.mcIp = mcIp;
      this.vrfId = vrfId;
      this.borderRouterIp = borderRouterIp;
      this.newServiceProvider = newServiceProvider;
      this.destinationPrefixMask = destinationPrefixMask;
      this.dscp = dscp;
      this.pfrLabelIdentifier = pfrLabelIdentifier;
      this.applicationName = applicationName;
      this.dataRecord = dataRecord;
    }

    /**
     * trims the value, then cuts it at the first NUL character. String.trim already strips
     * trailing NULs, so the cut matters when text follows a NUL. For example, "ISP-A\0xyz " trims
     * to "ISP-A\0xyz", and indexOf gives 5, so the result is "ISP-A".
     */
    private String trimServiceProviderString(Object value) {
      if (value == null) {
        return null;
      }

      String extractedString = value.toString().trim();
      int nullIndex = extractedString.indexOf((char) 0);
      if (nullIndex < 0) {
        return extractedString;
      } else {
        return extractedString.substring(0, nullIndex);
      }
    }

    @Override
    public DeviceSerial getDeviceSerial() {
      return deviceSerial;
    }

    /**
     * Returns the monitor start time, or -1 if the record lacked it.
     */
    @Override
    public Long getFlowRecordTime() {
      return timestamp;
    }

    public Long getAppId() {
      return appId;
    }

    public Ipv4Address getDestinationIp() {
      return destinationIp;
    }

    public Ipv4Address getDestinationPrefix() {
      return destinationPrefix;
    }

    public Ipv4Address getMcIp() {
      return mcIp;
    }

    public int getVrfId() {
      return vrfId;
    }

    public Ipv4Address getBorderRouterIp() {
      return borderRouterIp;
    }

    public String getNewServiceProvider() {
      return newServiceProvider;
    }

    public int getDestinationPrefixMask() {
      return destinationPrefixMask;
    }

    public Dscp getDscp() {
      return dscp;
    }

    public String getPfrLabelIdentifier() {
      return pfrLabelIdentifier;
    }

    public String getApplicationName() {
      return applicationName;
    }

    public DataRecord getDataRecord() {
      return dataRecord;
    }

    /**
     * When a record is held, this returns a copy that has the name extracted from the record and a
     * null dataRecord. Otherwise it returns this. A second call is therefore a no-op and keeps the
     * name from the first call.
     */
    @Override
    public SdwanPathChange withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
      ValidationUtils.checkNull(applicationNameExtractionService);

      if (dataRecord != null) {
        return new SdwanPathChange(
          deviceSerial,
          timestamp,
          appId,
          destinationIp,
          destinationPrefix,
          mcIp,
          vrfId,
          borderRouterIp,
          newServiceProvider,
          destinationPrefixMask,
          dscp,
          pfrLabelIdentifier,
          applicationNameExtractionService.extractApplicationName(dataRecord),
          null);
      } else {
        return this;
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      SdwanPathChange that = (SdwanPathChange) o;
      // Every field takes part, including applicationName and dataRecord, so events from identical
      // records compare equal only while in the same state.
      return timestamp == that.timestamp &&
          vrfId == that.vrfId &&
          destinationPrefixMask == that.destinationPrefixMask &&
          Objects.equals(deviceSerial, that.deviceSerial) &&
          Objects.equals(appId, that.appId) &&
          Objects.equals(destinationIp, that.destinationIp) &&
          Objects.equals(destinationPrefix, that.destinationPrefix) &&
          Objects.equals(mcIp, that.mcIp) &&
          Objects.equals(borderRouterIp, that.borderRouterIp) &&
          Objects.equals(newServiceProvider, that.newServiceProvider) &&
          Objects.equals(dscp, that.dscp) &&
          Objects.equals(pfrLabelIdentifier, that.pfrLabelIdentifier) &&
          Objects.equals(applicationName, that.applicationName) &&
          Objects.equals(dataRecord, that.dataRecord);
    }

    @Override
    public int hashCode() {
      return Objects.hash(
          deviceSerial,
          timestamp,
          appId,
          destinationIp,
          destinationPrefix,
          mcIp,
          vrfId,
          borderRouterIp,
          newServiceProvider,
          destinationPrefixMask,
          dscp,
          pfrLabelIdentifier,
          applicationName,
          dataRecord);
    }

    /**
     * Includes the full dataRecord while it is still held.
     */
    @Override
    public String toString() {
      return "SdwanPathChange{" +
          "deviceSerial=" + deviceSerial +
          ", timestamp=" + timestamp +
          ", appId=" + appId +
          ", destinationIp=" + destinationIp +
          ", mcIp=" + mcIp +
          ", vrfId=" + vrfId +
          ", borderRouterIp=" + borderRouterIp +
          ", newServiceProvider='" + newServiceProvider + '\'' +
          ", destinationPrefix=" + destinationPrefix +
          ", destinationPrefixMask=" + destinationPrefixMask +
          ", dscp=" + dscp +
          ", pfrLabelIdentifier='" + pfrLabelIdentifier + '\'' +
          ", applicationName='" + applicationName + '\'' +
          ", dataRecord=" + dataRecord + '}';
    }
  }
}
