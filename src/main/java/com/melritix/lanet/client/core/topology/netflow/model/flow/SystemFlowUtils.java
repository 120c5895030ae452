/*
 * Maps a flow to its technology type by testing its class in the order AVC, Medianet, NSEL,
 * NetFlow; the first match wins, and null comes back for a null flow or any other class.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

public class SystemFlowUtils {

	private SystemFlowUtils() {
	}

	public static FlowTechnologyType getSystemFlowFlowTechnologyType(SystemFlow systemFlow) {
		
		if(systemFlow instanceof AvcSystemFlow) {
			return FlowTechnologyType.AVC;
		}
		
		if(systemFlow instanceof MedianetSystemFlow) {
			return FlowTechnologyType.MEDIANET;
		}
		
		if(systemFlow instanceof NselSystemFlow) {
			return FlowTechnologyType.NSEL;
		}
		
		if(systemFlow instanceof NetFlowSystemFlow) {
			return FlowTechnologyType.NETFLOW;
		}
		
		return null;

	}

}
