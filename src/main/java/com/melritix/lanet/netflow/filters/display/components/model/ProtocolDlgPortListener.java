package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.List;

/**
 * Receives the port values chosen in the protocol/port dialog; the list holds each value once.
 */
public interface ProtocolDlgPortListener {
	
	/****************************************************************************************************
	 * This method is called when the protocol/port dialog is ready to send the unique set of port values 
	 * from the defined protocol/application ports.
	 * 
	 * @param selectedPorts the selected port values
	 ****************************************************************************************************/
	void addPorts(List<Integer> selectedPorts);

}
