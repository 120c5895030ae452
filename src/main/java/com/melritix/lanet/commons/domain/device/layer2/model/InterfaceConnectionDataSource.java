package com.melritix.lanet.commons.domain.device.layer2.model;

import java.io.Serializable;

/**
 * Source of the data an interface connection was built from.
 */
public enum InterfaceConnectionDataSource implements Serializable {

	/**
	 * NONE is the source of InterfaceInfoConnection's no-connection instance.
	 */
	NONE, CDP, STATIC, PAGP, LACP, LACP_WITH_CDP
}
