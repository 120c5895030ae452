package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Not named ObjectFactory; package-name lookup of a JAXBContext ignores it.
 */
@XmlRegistry
public class MonitorsFactory {

	/**
	 * Renvoie une nouvelle instance de {@link Monitors }
	 * 
	 */
	public Monitors createMonitors() {
		return new Monitors();
	}

}
