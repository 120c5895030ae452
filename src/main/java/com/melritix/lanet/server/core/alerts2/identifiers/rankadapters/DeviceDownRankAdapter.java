/*
 * Binds the device-down alert type to SnmpRankAdapter, accepting poll data objects and producing
 * DeviceDownEvent payloads; the inherited extractor supplies the device and interface used for
 * matching.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

public class DeviceDownRankAdapter extends SnmpRankAdapter<DeviceDownRankedEventGenerator.DeviceDownEvent> {

	private static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_DOWN;
	/**
	 * Reads TYPE while the class initializes, so this must stay declared below TYPE.
	 */
	private static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(TYPE);

	public DeviceDownRankAdapter() {
		super(TYPE, AlertSourceType.POLL_DATA_OBJECT, RANK_ADAPTER_ID, deviceSerialAndInterfaceNameExtractor);
	}
}
