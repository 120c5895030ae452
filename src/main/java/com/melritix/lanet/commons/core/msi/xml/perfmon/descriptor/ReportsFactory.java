/*
 * JAXB object registry whose only factory method returns a new, empty Reports root element.
 */
package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ReportsFactory {

    public ReportsFactory() {
        // intended to be empty
    }

    public Reports createReports() {
        return new Reports();
    }

}
