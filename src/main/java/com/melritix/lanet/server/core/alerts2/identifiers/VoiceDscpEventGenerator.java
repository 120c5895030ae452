/*
 * Builds flow alert events that record the DSCP marking seen in a flow record for one device. The
 * generator gives its superclass a template filter, an event creator and a cache that replaces
 * duplicates using the event key from a VoiceDscpAlertProcessor. It also passes an asynchronous
 * time-over-threshold processor built from a second such processor and the given minutes. The
 * creator makes events that hold the raw record and the placeholder name "unknown". Later,
 * withApplicationNameAndWithoutDataRecord swaps in the extracted name and returns a copy without
 * the record.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.processors.VoiceDscpAlertProcessor;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementIdsFilter;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class VoiceDscpEventGenerator extends FlowAlertingEventGenerator<VoiceDscpEventGenerator.VoiceDscpEvent> {
	private static final TemplateFilter SRC_TOS_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(SnmpInfoElements.SRC_TOS.getId());
	private static final TemplateFilter DEST_TOS_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(SnmpInfoElements.DST_TOS.getId());
	private static final TemplateFilter DSCP_IPV6_TEMPLATE_FILTER = new RequiredInfoElementIdsFilter(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
	/**
	 * A template passes when at least one of the three single-element filters passes, so source
	 * ToS, destination ToS or IPv6 traffic class is enough on its own.
	 */
	private static final TemplateFilter DSCP_TEMPLATE_FILTER = new OrTemplateFilter(SRC_TOS_TEMPLATE_FILTER,
		DEST_TOS_TEMPLATE_FILTER, DSCP_IPV6_TEMPLATE_FILTER);

	public VoiceDscpEventGenerator(UUID id, DefaultAlertLabel severity, ResolvedNFDisplayFilter filter,
		CountryLookup countryLookup, ExporterPacketErrorHandler errorHandler, Integer timeOverMinutes,
		ApplicationNameExtractionService applicationNameExtractionService) {
		// Two separate VoiceDscpAlertProcessor instances are created: one supplies only the
		// cache's key extractor, the other is wrapped by the asynchronous processor.
		super(id, AlertIdentifierType.VOICE_DSCP, severity, new DuplicateReplacingEventCache<>(
			new VoiceDscpAlertProcessor().getEventKeyExtractor()), DSCP_TEMPLATE_FILTER, new VoiceDscpEventCreator(),
			filter, countryLookup, errorHandler,
			AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new VoiceDscpAlertProcessor(), timeOverMinutes, applicationNameExtractionService));
	}

	static class VoiceDscpEventCreator implements BiFunction<DataRecord, DeviceSerial, VoiceDscpEvent> {
		public VoiceDscpEventCreator() {}

		@Override
		public VoiceDscpEvent apply(DataRecord dataRecord, DeviceSerial deviceSerial) {
			checkNull(dataRecord);
			checkNull(deviceSerial);
			if (dataRecord.isFlowRecord()) {
				// The real application name is extracted later in the async
				// time-over-threshold alert processor
				return new VoiceDscpEvent(
					deviceSerial,
					dataRecord,
					"unknown"
				);
			}
			// Any record that is not a flow record yields null, meaning no event.
			return null;
		}
	}

	@Immutable
	public static class VoiceDscpEvent implements DeviceEventPayload, FlowEventPayload {
		private final DeviceSerial deviceSerial;
		private final Dscp dscp;
		private final String applicationName;
		private final DataRecord dataRecord;
		private final Long flowRecordTime;

		/**
		 * Creation path: DSCP and the record time are read from the record here, and the record
		 * itself is kept so the application name can be extracted from it later.
		 */
		private VoiceDscpEvent(
			DeviceSerial deviceSerial,
			DataRecord dataRecord,
			String applicationName
		) {
			this.deviceSerial = deviceSerial;
			this.dscp = DataRecordExtractors.DSCP.extract(dataRecord);
			this.applicationName = applicationName;
			this.dataRecord = dataRecord;
			this.flowRecordTime = DataRecordExtractors.TIME_MILLIS.extract(dataRecord);
		}

		/**
		 * Used for decoding and by withApplicationNameAndWithoutDataRecord. Only these three
		 * properties are taken, so the record is always null and the time is set to a fixed value.
		 */
		@BsonCreator
		public VoiceDscpEvent(
			@BsonProperty("deviceSerial") DeviceSerial deviceSerial,
			@BsonProperty("dscp") Dscp dscp,
			@BsonProperty("applicationName") String applicationName
		) {
			this.deviceSerial = deviceSerial;
			this.dscp = dscp;
			this.applicationName = applicationName;
			this.dataRecord = null;
			// A copy made through this constructor reports 0 from getFlowRecordTime, not the time
			// of the record it came from.
			this.flowRecordTime = 0L;
		}

		@Override
		public DeviceSerial getDeviceSerial() {
			return deviceSerial;
		}

		public Dscp getDscp() {
			return dscp;
		}

		@DisplayField(name = "Application", show = DisplayField.Show.LATEST)
		public String getApplicationName() {
			return applicationName;
		}

		public DataRecord getDataRecord() {
			return dataRecord;
		}

		@Override
		public Long getFlowRecordTime() {
			return this.flowRecordTime;
		}

		@Override
		public FlowEventPayload withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService) {
			checkNull(applicationNameExtractionService);
			// When a record is present, the copy keeps serial and DSCP, holds the extracted name,
			// and has no record. An event with no record is returned as is, so a second call does
			// no new extraction.
			if (this.dataRecord != null) {
				return new VoiceDscpEvent(
					this.deviceSerial,
					this.dscp,
					applicationNameExtractionService.extractApplicationName(this.dataRecord)
				);
			} else {
				return this;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			VoiceDscpEvent that = (VoiceDscpEvent) o;
			// Record and time are part of equality, so an event that still holds its record never
			// equals its stripped copy.
			return Objects.equals(deviceSerial, that.deviceSerial) &&
				Objects.equals(dscp, that.dscp) &&
				Objects.equals(applicationName, that.applicationName) &&
				Objects.equals(dataRecord, that.dataRecord) &&
				Objects.equals(flowRecordTime, that.flowRecordTime);
		}

		@Override
		public int hashCode() {
			return Objects.hash(deviceSerial, dscp, applicationName, dataRecord, flowRecordTime);
		}

		@Override
		public String toString() {
			return "VoiceDscpEvent{" +
				"deviceSerial=" + deviceSerial +
				", dscp=" + dscp +
				", applicationName='" + applicationName +
				", dataRecord=" + dataRecord +
				", flowRecordTime=" + flowRecordTime +
				'}';
		}
	}
}
