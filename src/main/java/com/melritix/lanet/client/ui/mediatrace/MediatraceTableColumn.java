/*
 * Defines the mediatrace columns with their header texts and a reverse lookup from a header text
 * to its constant. The static block fills the lookup map once every constant exists, so
 * getEnumFromDisplayName works as soon as the class is initialized.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MediatraceTableColumn implements Labeled
{
    DEVICE("Device"),
    HOP_NUMBER("Hop Number"),
    HOP_TYPE("Hop Type"),
    INGRESS_INTERFACE("IN IF"),
    EGRESS_INTERFACE("Out IF"),
    RTP_JITTER("RTP Jitter"),
    RTP_PACKET_LOST("RTP Packet Lost"),
    RTP_PACKET_EXPECTED("RTP Packet Expected"),
    RTP_PACKET_LOSS("RTP Packet Loss %"),
    IP_PACKET_DROPS("IP Packet Drops"),
    IP_PACKET_DROP_REASON("IP Packet Drop Reason"),
	MEDIA_BIT_RATE("Media Bit Rate"),
    IP_BIT_RATE("IP Bit Rate"),
    DSCP("DSCP"),
    TRACE_RTT("Trace RTT"),
    RTT_DELAY("Round Trip Delay"),
    LOST_EVENT_COUNT("Lost Event Count");

	private final String displayName;
	/**
	 * Keyed by display name; a name that no constant uses gives null from the lookup.
	 */
	private static final Map<String, MediatraceTableColumn> displayNameToEnumMap = new HashMap<String, MediatraceTableColumn>();
	static {
		for (MediatraceTableColumn endPointType : MediatraceTableColumn.values()) {
			displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
		}
	}

	MediatraceTableColumn(String displayName)
    {
		this.displayName = displayName;
	}

	public String getDisplayName()
    {
		return displayName;
	}

	public static MediatraceTableColumn getEnumFromDisplayName(String displayName)
	{
		return displayNameToEnumMap.get(displayName);
	}

}
