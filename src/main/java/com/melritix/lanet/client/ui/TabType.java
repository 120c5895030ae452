/*
 * Lists the client's tabs, each with the label returned as its display name; for example, IP_SLA
 * shows as "IP SLA".
 */
package com.melritix.lanet.client.ui;

import com.melritix.commons.util.Labeled;

public enum TabType implements Labeled
{
	SYSTEM("System"),
	QOS("QoS"),
	FLOW("Flow"),
	ROUTING("Routing"),
	IP_SLA("IP SLA"),
    LAN("LAN");
	
	private final String displayName;
	
	private TabType(String dispName)
	{
		this.displayName = dispName;
	}
	
	@Override
	public String getDisplayName() {
		return this.displayName;
	}
}
