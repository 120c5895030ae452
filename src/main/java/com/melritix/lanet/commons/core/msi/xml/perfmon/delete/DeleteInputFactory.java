/*
 * JAXB registry that creates blank DeleteInput objects, each bound to the input root element.
 */
package com.melritix.lanet.commons.core.msi.xml.perfmon.delete;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class DeleteInputFactory {

    public DeleteInput createInput() {
        return new DeleteInput();
    }

}
