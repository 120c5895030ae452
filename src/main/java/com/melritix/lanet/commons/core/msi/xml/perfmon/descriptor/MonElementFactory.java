package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Not named ObjectFactory; package-name lookup of a JAXBContext skips it.
 */
@XmlRegistry
public class MonElementFactory {

	/**
	 * Renvoie une nouvelle instance de {@link MonElement }
	 * 
	 */
	public MonElement createMonElement() {
		return new MonElement();
	}

}
