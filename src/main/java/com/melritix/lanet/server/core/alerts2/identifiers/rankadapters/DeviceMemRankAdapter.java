/*
 * Binds the device-memory alert type to SnmpRankAdapter, accepting poll data objects and producing
 * DeviceMemEvent payloads, with the inherited extractor giving the matching key.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

public class DeviceMemRankAdapter extends SnmpRankAdapter<DeviceMemRankedEventGenerator.DeviceMemEvent> {

	public static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_MEM;
	/**
	 * Derived from TYPE, so it has to be declared after it.
	 */
	public static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(TYPE);

	public DeviceMemRankAdapter() {
		super(TYPE, AlertSourceType.POLL_DATA_OBJECT, RANK_ADAPTER_ID, deviceSerialAndInterfaceNameExtractor);
	}

}
