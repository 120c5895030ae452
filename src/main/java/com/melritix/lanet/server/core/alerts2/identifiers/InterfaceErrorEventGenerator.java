/*
 * Turns polled SNMP interface statistics into interface-error alerting events, one per interface
 * and direction whose error counter rose between two polling cycles. process scans each
 * AllInterfaceDataObject2 in the poller results and builds the ifInErrors and ifOutErrors OIDs for
 * every ifIndex. It skips interfaces whose ifName is known but not selected, then compares each
 * positive delta with the user threshold. Each event wraps an immutable InterfaceErrorEvent
 * payload and is forwarded through the base class, which receives a time-based threshold processor
 * built in the constructor.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayFieldStringFormat;
import com.melritix.lanet.server.core.alerts2.processors.InterfaceErrorAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class InterfaceErrorEventGenerator extends AbstractSingleEventGenerator<PollerResults, InterfaceErrorEventGenerator.InterfaceErrorEvent> {
	private final DefaultAlertLabel severity;
	/**
	 * Error count per polling cycle that each delta is evaluated against; it is also copied into
	 * every payload so the configured value can be displayed.
	 */
	private final int userThreshold;
	/**
	 * Tested with (device serial, ifName) pairs; it decides which named interfaces may raise
	 * events.
	 */
	private final SelectedInterfacePredicate selectedInterfacePredicate;

	public InterfaceErrorEventGenerator(
			UUID identifierId,
			DefaultAlertLabel severity,
			int userThreshold,
			Integer timeOverMinutes,
			SelectedInterfacePredicate selectedInterfacePredicate) {
		// The base class gets a time-based threshold processor built from an
		// InterfaceErrorAlertProcessor and timeOverMinutes.
		super(identifierId,
				AlertSourceType.POLL_DATA_OBJECT,
				AlertIdentifierType.INTERFACE_ERROR,
				TimeBasedThresholdEventProcessor.makeTimeBasedThresholdEventProcessor(new InterfaceErrorAlertProcessor(), timeOverMinutes));
		// Severity and the predicate must be non-null; userThreshold has no range check here.
		ValidationUtils.checkNull(severity);
		ValidationUtils.checkNull(selectedInterfacePredicate);
		this.severity = severity;
		this.userThreshold = userThreshold;
		this.selectedInterfacePredicate = selectedInterfacePredicate;
	}

	@Override
	public void process(PollerResults data) {
		ValidationUtils.checkNull(data);
		//Interface alert is based on pollerResults containing both interface errors SNMP OIDs and ifName SNMP OIDs
		for (DataObject dataObject : data.getDataObjects()) {
			//Check if datum is of type AllInterfaceDataObject2
			if (dataObject instanceof AllInterfaceDataObject2) {
				AllInterfaceDataObject2 allInterfaceDataObject2 = (AllInterfaceDataObject2) dataObject;
				DeviceSerial deviceSerial = allInterfaceDataObject2.getDeviceSerial();
				//get ifIndices in order to be able to get ifInErrors and ifOutErrors OIDs
				for (Integer ifIndex : allInterfaceDataObject2.getIfIndexSet()) {
					//Get ifError OIDs
					Oid errorInOid = SnmpValues.ifInErrors.getOid().append(ifIndex);
					// Appending the ifIndex to each base OID gives the per-interface counter, e.g.
					// ifIndex 3 gives the base OID followed by 3.
					Oid errorOutOid = SnmpValues.ifOutErrors.getOid().append(ifIndex);

					// The fallback name is the ifIndex as text, e.g. "3"; when no ifName is
					// present the selection predicate is never consulted, so the interface is
					// always checked.
					String interfaceName = String.valueOf(ifIndex);
					//Try to get actual ifName now, in case a value may be obtained and in order to perform interface selection

					if (allInterfaceDataObject2.getIfName(ifIndex) != null) {
						interfaceName = allInterfaceDataObject2.getIfName(ifIndex);
						//Check if actual ifName was selected by the user
						if (!selectedInterfacePredicate.test(new ImmutablePair<>(deviceSerial, interfaceName))) {
							// Skips both directions for an unselected interface.
							continue;
						}
					}
					//Check that the stats contain that ifInErrors OID
					PollStats stats = allInterfaceDataObject2.getStats();
					// A counter missing from the stats means that direction was not polled for
					// this interface, so no event is made for it.
					if (stats.containsKey(errorInOid)) {
						// Zero deltas are dropped as well, so each forwarded event reports at
						// least one new error; e.g. a threshold of 10 and a delta of 4 still
						// yields an event, carrying whatever result the threshold evaluation
						// returns.
						long errorNumber = allInterfaceDataObject2.getInterfaceErrorNumberBetweenTwoPollingCycles(errorInOid);
						//negative number means that error number was reset back to 0 => in order to avoid to create an alert traffic because of this,
						// that number is considered invalid
						if (errorNumber > 0) {
							//compare to threshold
							ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(userThreshold, errorNumber);
							//Create event payload events
							InterfaceErrorEvent errorEvent = new InterfaceErrorEvent(deviceSerial, interfaceName, InterfaceDirection.INPUT, errorNumber,
									thresholdEvaluationResult, userThreshold);

							// Events are forwarded immediately, one per direction, so a single
							// interface can produce two events in one poll.
							forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, errorEvent));
						}
					}
					// The output direction repeats the input logic against the ifOutErrors OID.
					if (stats.containsKey(errorOutOid)) {
						long errorNumber = allInterfaceDataObject2.getInterfaceErrorNumberBetweenTwoPollingCycles(errorOutOid);
						//negative number means that error number was reset back to 0 => in order to avoid to create an alert traffic because of this,
						// that number is considered invalid
						if (errorNumber > 0) {
							//compare to threshold
							ThresholdEvaluationResult thresholdEvaluationResult = LabeledAlertThreshold.evaluateThreshold(userThreshold, errorNumber);
							//Create event payload events
							InterfaceErrorEvent errorEvent = new InterfaceErrorEvent(deviceSerial, interfaceName, InterfaceDirection.OUTPUT, errorNumber,
									thresholdEvaluationResult, userThreshold);

							forwardEvent(new AlertingEventImpl<>(getIdentifierType(), getIdentifierId(), severity, errorEvent));
						}
					}
				}
			}
		}
	}

	/**
	 * Immutable payload; the BSON codec rebuilds it through the annotated constructor, matching
	 * each property name to a field.
	 */
	@Immutable
	@BsonDiscriminator
	public static final class InterfaceErrorEvent implements DeviceEventPayload, InterfaceEventPayload {
		private final DeviceSerial deviceSerial;
		private final String interfaceName;
		private final InterfaceDirection interfaceDirection;
		private final Long errorNumberBetweenTwoPollingCycles;
		private final ThresholdEvaluationResult thresholdEvaluationResult;
		private final int userThreshold;

		@BsonCreator
		public InterfaceErrorEvent(
				@BsonProperty("deviceSerial") final DeviceSerial deviceSerial,
				@BsonProperty("interfaceName") final String interfaceName,
				@BsonProperty("interfaceDirection") final InterfaceDirection interfaceDirection,
				@BsonProperty("errorNumberBetweenTwoPollingCycles") final Long errorNumberBetweenTwoPollingCycles,
				@BsonProperty("thresholdEvaluationResult") final ThresholdEvaluationResult thresholdEvaluationResult,
				@BsonProperty("userThreshold") final int userThreshold) {
			// Every argument is checked, including the boxed userThreshold.
			ValidationUtils.checkAllNull(deviceSerial, interfaceName, interfaceDirection, errorNumberBetweenTwoPollingCycles,
					thresholdEvaluationResult, userThreshold);
			this.deviceSerial = deviceSerial;
			this.interfaceName = interfaceName;
			this.interfaceDirection = interfaceDirection;
			this.errorNumberBetweenTwoPollingCycles = errorNumberBetweenTwoPollingCycles;
			this.thresholdEvaluationResult = thresholdEvaluationResult;
			this.userThreshold = userThreshold;
		}

		@Override
		public DeviceSerial getDeviceSerial() {
			return deviceSerial;
		}

		@Override
		public String getInterfaceName() {
			return interfaceName;
		}

		/**
		 * Shown in the alert display using the latest event's value.
		 */
		@DisplayField(name = "Interface Direction", show = DisplayField.Show.LATEST)
		public InterfaceDirection getInterfaceDirection() {
			return interfaceDirection;
		}

		public Long getErrorNumberBetweenTwoPollingCycles() {
			return errorNumberBetweenTwoPollingCycles;
		}

		public ThresholdEvaluationResult getThresholdEvaluationResult() {
			return thresholdEvaluationResult;
		}

		/**
		 * Renders with the format, e.g. a threshold of 10 appears as "10 Errors".
		 */
		@DisplayField(name = "Configured Threshold", show = DisplayField.Show.LATEST)
		@DisplayFieldStringFormat("%d Errors")
		public int getUserThreshold() {
			return userThreshold;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			InterfaceErrorEvent that = (InterfaceErrorEvent) o;
			// Equality spans all six fields, so the same device, interface and direction with a
			// different error count is a different event; hashCode uses the same fields to stay
			// consistent.
			return Objects.equals(deviceSerial, that.deviceSerial) &&
					Objects.equals(interfaceName, that.interfaceName) &&
					interfaceDirection == that.interfaceDirection &&
					Objects.equals(errorNumberBetweenTwoPollingCycles, that.errorNumberBetweenTwoPollingCycles) &&
					thresholdEvaluationResult == that.thresholdEvaluationResult &&
					userThreshold == that.userThreshold;
		}

		@Override
		public int hashCode() {
			return Objects.hash(deviceSerial, interfaceName, interfaceDirection, errorNumberBetweenTwoPollingCycles,
					thresholdEvaluationResult, userThreshold);
		}

		@Override
		public String toString() {
			return "InterfaceErrorEvent{" +
					"deviceSerial=" + deviceSerial +
					", interfaceName='" + interfaceName + '\'' +
					", interfaceDirection=" + interfaceDirection +
					", errorNumberBetweenTwoPollingCycles=" + errorNumberBetweenTwoPollingCycles +
					", thresholdEvaluationResult=" + thresholdEvaluationResult +
					", userThreshold=" + userThreshold +
					'}';
		}
	}

}
