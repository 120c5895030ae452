/*
 * Turns interface status-change events into interface-down alert data. An event is converted only
 * when the selected-interface predicate accepts its device serial and interface name; the
 * resulting InterfaceDownEvent is both the data matched against ranked generators and the payload
 * type. Matching uses both the serial and the interface name taken from that event.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeEvent;
import com.melritix.lanet.server.core.alerts2.SelectedInterfacePredicate;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;
import java.util.function.Consumer;

public class InterfaceDownRankAdapter extends GenericRankAdapter<InterfaceStatusChangeEvent, InterfaceDownRankedEventGenerator.InterfaceDownEvent, InterfaceDownRankedEventGenerator.InterfaceDownEvent> {

	private static final AlertIdentifierType TYPE = AlertIdentifierType.INTERFACE_DOWN;
	private static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(TYPE);
	private static final Extractor<InterfaceDownRankedEventGenerator.InterfaceDownEvent, GenericRankAdapter.DeviceSerialAndInterfaceName> deviceSerialAndInterfaceNAmeExtractor =
			Extractor.forFunction(InterfaceDownRankAdapter::extractDeviceSerialAndInterfaceName);

	private final SelectedInterfacePredicate selectedInterfacePredicate;

	public InterfaceDownRankAdapter(final SelectedInterfacePredicate selectedInterfacePredicate) {
		super(TYPE, AlertSourceType.INTERFACE_STATUS, RANK_ADAPTER_ID, deviceSerialAndInterfaceNAmeExtractor);

		// Set after super(), yet the forwarding lambda built there reads this field only when an
		// event arrives, so it sees the value set here.
		this.selectedInterfacePredicate = selectedInterfacePredicate;
	}

	@Override
	public Consumer<InterfaceStatusChangeEvent> createSourceDataExtractorWithForwarder(Consumer<InterfaceDownRankedEventGenerator.InterfaceDownEvent> forwarder) {
		return event -> {
			ValidationUtils.checkNull(event);

			DeviceSerial deviceSerial = event.getDeviceSerial();
			String interfaceName = event.getInterfaceName();

			// Events for interfaces the predicate rejects are dropped here and never reach the
			// ranked generators.
			if (selectedInterfacePredicate.test(new ImmutablePair<>(deviceSerial, interfaceName))) {
				// Carries the interface index plus the previous and current operational and admin
				// statuses from the source event.
				InterfaceDownRankedEventGenerator.InterfaceDownEvent interfaceDownEvent = new InterfaceDownRankedEventGenerator.InterfaceDownEvent(deviceSerial, interfaceName, event.getIfIndex(),
																			   event.getPrevOpStatus(), event.getCurrentOpStatus(),
																			   event.getPrevAdminStatus(), event.getCurrentAdminStatus());
				forwarder.accept(interfaceDownEvent);
			}
		};
	}

	/**
	 * A null event gives two nulls rather than an exception.
	 */
	private static DeviceSerialAndInterfaceName extractDeviceSerialAndInterfaceName(InterfaceDownRankedEventGenerator.InterfaceDownEvent interfaceDownEvent) {
		if (interfaceDownEvent == null) {
			return new DeviceSerialAndInterfaceName(null, null);
		}
		return new DeviceSerialAndInterfaceName(interfaceDownEvent.getDeviceSerial(),
												interfaceDownEvent.getInterfaceName());
	}
}
