package com.melritix.lanet.commons.core.msi.xml.perfmon.create;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Not named ObjectFactory, so it is used only when passed to JAXBContext.newInstance directly.
 */
@XmlRegistry
public class InputFactory {

	/**
	 * Renvoie une nouvelle instance de {@link Input }
	 * 
	 */
	public Input createInput() {
		return new Input();
	}

	/**
	 * Renvoie une nouvelle instance de {@link Input.MonitorDescriptor }
	 * 
	 */
	public Input.MonitorDescriptor createInputMonitorDescriptor() {
		return new Input.MonitorDescriptor();
	}

}
