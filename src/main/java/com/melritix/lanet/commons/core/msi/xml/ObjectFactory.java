/*
 * Empty JAXB registry for this package: it declares only a no-argument constructor and no factory
 * methods.
 */
package com.melritix.lanet.commons.core.msi.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
