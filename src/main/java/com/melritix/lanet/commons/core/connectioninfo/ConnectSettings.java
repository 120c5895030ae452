/*
 * Empty marker interface that lets CLI and SNMP settings share one value type in
 * ConnectionSettings.
 */
package com.melritix.lanet.commons.core.connectioninfo;

public interface ConnectSettings {}
