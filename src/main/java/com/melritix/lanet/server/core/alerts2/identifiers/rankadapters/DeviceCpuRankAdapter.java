package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

/**
 * Keeps a list of RankedEventGenerators that take CPU Events, the lowest int rank is ranked first.
 *
 * The DeviceCpuRankAdapter is responsible for matching the data it receives, to the correct DeviceCpuRankedEventGenerator,
 * based on the device/interface filter and Alert Identifier Parameters. Once the correct RankedEventGenerator is identified,
 * the data is forwarded to it.
 */
public class DeviceCpuRankAdapter extends SnmpRankAdapter<DeviceCpuRankedEventGenerator.DeviceCpuEvent> {

	public static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_CPU;
	/**
	 * The adapter id is derived from TYPE, so every DeviceCpuRankAdapter shares one id.
	 */
	public static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(TYPE);

	public DeviceCpuRankAdapter() {
		// Only POLL_DATA_OBJECT sources are accepted; acceptsSourceType compares against exactly
		// this value.
		super(TYPE, AlertSourceType.POLL_DATA_OBJECT, RANK_ADAPTER_ID, deviceSerialAndInterfaceNameExtractor);
	}

}
