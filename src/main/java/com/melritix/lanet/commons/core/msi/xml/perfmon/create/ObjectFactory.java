package com.melritix.lanet.commons.core.msi.xml.perfmon.create;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.melritix.lanet.commons.core.msi.xml.perfmon.create package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Renvoie une nouvelle instance de {@link Output }
	 * 
	 */
	public Output createOutput() {
		// Only Output is created here; Input and its descriptor come from InputFactory, which is
		// not named ObjectFactory.
		return new Output();
	}

}
