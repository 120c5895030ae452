/*
 * JAXB root element named reports that holds a list of Link elements, each written as
 * report-element-link. Field access is used, so JAXB reads and writes the field directly.
 */
package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.Link;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "reportElementLink"
})
@XmlRootElement(name = "reports")
public class Reports {

    @XmlElement(name = "report-element-link")
    protected java.util.List<Link> reportElementLink;

    public Reports() {
        // empty
    }

    // Creates the list on first call and returns the live list, so callers add links by changing
    // the returned value, as there is no setter.
    public List<Link> getReportElementLink() {
        if (reportElementLink == null) {
            reportElementLink = new ArrayList<>();
        }
        return this.reportElementLink;
    }

}
