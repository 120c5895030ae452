package com.melritix.lanet.server.core.alerts2.sources;

/**
 * The AlertSourceType enum represents the different types of {@link AlertSource}s
 * explicitly supported by the alert sub-system
 */
public enum AlertSourceType {
	/**
	 * Declaration order matters: the factory's generator lookup takes the first constant a
	 * generator accepts.
	 */
	TEST,
	FLOW,
	STRING,
	POLL_DATA_OBJECT,
	CUSTOM_OID_RESULTS,
	SERVER_NODE_CONNECTION,
	FORWARD,
	INTERFACE_STATUS,
	NODE_STATUS,
	LAST_FLOW_RECEIVE_TIME,
	NODE_CPU_STATUS,
	SDWAN_ALARM,
	NODE_MEMORY_STATUS,
	VIPTELA_BFD_API_DATA,
	SPANNING_TREE_TOPOLOGY
}
