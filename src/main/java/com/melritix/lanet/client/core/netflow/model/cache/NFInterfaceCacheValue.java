/*
 * Bundles an interface task return with its list of interface beans as one cache value; both pass
 * through checkNull at construction.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.util.List;

public class NFInterfaceCacheValue implements NFCacheValue {

	private final NFInterfaceTaskReturn taskReturn;
	private final List< NFInterfaceBean > beans;

	public NFInterfaceCacheValue( final NFInterfaceTaskReturn taskReturn, final List< NFInterfaceBean > beans ) {
		ValidationUtils.checkNull( taskReturn );
		ValidationUtils.checkNull( beans );

		this.taskReturn = taskReturn;
		// The list reference is kept as given, so changes the caller makes to it later show
		// through getBeans.
		this.beans = beans;
	}

	public NFInterfaceTaskReturn getTaskReturn() {
		return this.taskReturn;
	}

	public List< NFInterfaceBean > getBeans() {
		return this.beans;
	}

}
