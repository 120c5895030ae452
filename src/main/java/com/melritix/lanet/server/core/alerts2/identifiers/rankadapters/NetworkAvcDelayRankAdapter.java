package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

/**
 * Keeps a list of RankedEventGenerators that take NetworkAvcDelayEvent, the lowest int rank is ranked first.
 *
 * The NetworkAvcDelayRankAdapter is responsible for matching the data it receives, to the correct NetworkAvcDelayRankedEventGenerator,
 * based on the device/interface filter and Alert Identifier Parameters. Once the correct RankedEventGenerator is identified,
 * the data is forwarded to it.
 */
public class NetworkAvcDelayRankAdapter extends FlowRankAdapter<NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent> {

	public static final AlertIdentifierType IDENTIFIER_TYPE = AlertIdentifierType.NETWORK_AVC_DELAY;
	/**
	 * The id is derived from IDENTIFIER_TYPE, so every instance shares one id.
	 */
	public static final UUID RANK_ADAPTER_ID = RankAdapterIds.getIdForRankAdapterType(IDENTIFIER_TYPE);

	public NetworkAvcDelayRankAdapter() {
		// The AVC template filter restricts decoding to AVC records. The device serial comes from
		// the exporter id, and the interface name stays null.
		super(IDENTIFIER_TYPE, AlertSourceType.FLOW, RANK_ADAPTER_ID, DEVICE_SERIAL_AND_INTERFACE_NAME_EXTRACTOR, AVC_TEMPLATE_FILTER);
	}

}
