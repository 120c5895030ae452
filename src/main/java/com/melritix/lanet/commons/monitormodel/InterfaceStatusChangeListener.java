/*
 * Single-method callback that receives each InterfaceStatusChangeEvent; it can be written as a
 * lambda.
 */
package com.melritix.lanet.commons.monitormodel;

@FunctionalInterface
public interface InterfaceStatusChangeListener {

	void interfaceStatusChanged(InterfaceStatusChangeEvent event);

}
