/*
 * Names two connection modes: global and configuration.
 */
package com.melritix.lanet.commons.core.cli.managed;

public enum ConnectionType {

	GLOBAL_MODE,

	CONFIGURATION_MODE;

}
