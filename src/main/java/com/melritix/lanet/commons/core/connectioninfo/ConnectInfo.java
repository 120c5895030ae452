/*
 * Empty marker interface with no methods; implementing it adds no behavior or contract.
 */
package com.melritix.lanet.commons.core.connectioninfo;

public interface ConnectInfo {}
