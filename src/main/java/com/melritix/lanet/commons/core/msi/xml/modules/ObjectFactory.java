package com.melritix.lanet.commons.core.msi.xml.modules;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Being named ObjectFactory, this is the registry a package-name JAXBContext lookup loads.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Renvoie une nouvelle instance de {@link Modules }
	 * 
	 */
	public Modules createModules() {
		return new Modules();
	}

	/**
	 * Renvoie une nouvelle instance de {@link Modules.ModuleElement }
	 * 
	 */
	public Modules.ModuleElement createModulesModuleElement() {
		return new Modules.ModuleElement();
	}

}
