/*
 * Holds one device task result together with a display filter and a set of flow technology types.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import java.util.Set;

public class NFPlaybackDeviceCacheValue implements NFCacheValue {

	private final NFDeviceTaskReturn taskReturn;
	/**
	 * The playback cache records this filter as its current one on update.
	 */
	private final ResolvedNFDisplayFilter filter;
	private final Set< FlowTechnologyTypeDefinition > flowTechTypes;
	
	public NFPlaybackDeviceCacheValue( final ResolvedNFDisplayFilter filter, final NFDeviceTaskReturn taskReturn, final Set< FlowTechnologyTypeDefinition > flowTechTypes ) {
		ValidationUtils.checkNull( filter );
		ValidationUtils.checkNull( taskReturn );

		this.filter = filter;
		this.taskReturn = taskReturn;
		// Only the filter and task return go through checkNull, so the technology set may be
		// stored as null and returned as null.
		this.flowTechTypes = flowTechTypes;
	}

	public NFDeviceTaskReturn getTaskReturn() {
		return this.taskReturn;
	}

	public ResolvedNFDisplayFilter getFilter() {
		return this.filter;
	}
	
	public Set< FlowTechnologyTypeDefinition > getFlowTechnologyTypes() {
		return flowTechTypes;
	}

}
