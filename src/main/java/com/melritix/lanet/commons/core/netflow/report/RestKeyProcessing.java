package com.melritix.lanet.commons.core.netflow.report;

/**
 * The constant says how many values identify an interface: the ifIndex alone, or the device IP
 * plus the ifIndex.
 */
public enum RestKeyProcessing {
	/**
	 * Indicates that the key used for the InterfacesTab is the ifIndex.
	 * The ifIndex is a unique ID that identifies an interface
	 * and when querying for a list of interfaces the result set will always be unique
	 */
	ONE_KEY,

	/**
	 * In this case the interface is represented by an IP address and an IfIndex.
	 *  For this reason, providing the IfIndex only is not enough,
	 *  we must provide the IP of the device associated with it.
	 */
	TWO_KEY;
}
