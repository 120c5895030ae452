/*
 * Request that applies an interface state bean to one interface and direction, stored together as
 * an NFInterfaceParams. The name and direction getters read through that params object rather than
 * from separate fields.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFInterfaceUpdateStateRequest extends NFRequest {
	private final NFInterfaceStateBean bean;
	private final NFInterfaceParams params;

	public NFInterfaceUpdateStateRequest(Object source, NFCommands type, String interfaceName, NFInterfaceStateBean bean) {
		// Shortcut for callers without a direction: it wraps the name with
		// NFFlowInterface.INPUT_OR_OUTPUT. The name is therefore checked inside NFInterfaceParams
		// before the bean is checked here.
		this(source, type, new NFInterfaceParams(interfaceName, NFFlowInterface.INPUT_OR_OUTPUT), bean);
	}

	/**
	 * The bean and params go through checkNull before assignment, so the delegating getters below
	 * always have a params object to read from.
	 */
	public NFInterfaceUpdateStateRequest(Object source, NFCommands type, NFInterfaceParams params, NFInterfaceStateBean bean) {
		super(source, type);
		ValidationUtils.checkNull(bean);
		ValidationUtils.checkNull(params);
		this.params = params;
		this.bean = bean;
	}

	public NFInterfaceStateBean getBean() {
		return bean;
	}

	public String getInterfaceName() {
		return params.getInterfaceName();
	}

	public NFFlowInterface getDirection() {
		return params.getFilterDirection();
	}

}
