/*
 * JAXB-bound root element "attributes" carrying two strings. Business relevance is read from the
 * child element "business-relevance" and traffic class from "traffic-class", with the mapping
 * declared on the setters.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "attributes")
final class Attributes {
    String businessRelevance;
    String trafficClass;

    public String getBusinessRelevance() {
        return businessRelevance;
    }

    public String getTrafficClass() {
        return trafficClass;
    }

    @XmlElement(name = "business-relevance")
    public void setBusinessRelevance(String businessRelevance) {
        this.businessRelevance = businessRelevance;
    }

    @XmlElement(name = "traffic-class")
    public void setTrafficClass(String trafficClass) {
        this.trafficClass = trafficClass;
    }
}
