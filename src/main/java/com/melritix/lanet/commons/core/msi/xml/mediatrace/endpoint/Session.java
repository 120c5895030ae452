package com.melritix.lanet.commons.core.msi.xml.mediatrace.endpoint;

import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.Link;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An active MT session.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="session-index" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *         &lt;element name="mt-config-link" type="link"/>
 *         &lt;element name="mt-report-link" type="link" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="mt-status-link" type="link"/>
 *         &lt;any/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionIndex",
    "mtConfigLink",
    "mtReportLink",
    "mtStatusLink",
    "any"
})
@XmlRootElement(name = "session")
public class Session {

    @XmlElement(name = "session-index", required = true)
    protected BigInteger sessionIndex;
    @XmlElement(name = "mt-config-link", required = true)
    protected Link mtConfigLink;
    @XmlElement(name = "mt-report-link")
    protected List<Link> mtReportLink;
    @XmlElement(name = "mt-status-link", required = true)
    protected Link mtStatusLink;
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Gets the value of the sessionIndex property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSessionIndex() {
        return sessionIndex;
    }

    /**
     * Sets the value of the sessionIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSessionIndex(BigInteger value) {
        this.sessionIndex = value;
    }

    /**
     * Hypermedia link to configuration for this MT session
     * 
     * @return
     *     possible object is
     *     {@link Link }
     *     
     */
    public Link getMtConfigLink() {
        return mtConfigLink;
    }

    /**
     * Sets the value of the mtConfigLink property.
     * 
     * @param value
     *     allowed object is
     *     {@link Link }
     *     
     */
    public void setMtConfigLink(Link value) {
        this.mtConfigLink = value;
    }

    /**
     * Hypermedia link to MT report producer for this MT session
     * 
     * Gets the value of the mtReportLink property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mtReportLink property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMtReportLink().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Link }
     * 
     * 
     */
    public List<Link> getMtReportLink() {
        if (mtReportLink == null) {
            mtReportLink = new ArrayList<Link>();
        }
        return this.mtReportLink;
    }

    /**
     * Hypermedia link to the MT status for this MT session
     * 
     * @return
     *     possible object is
     *     {@link Link }
     *     
     */
    public Link getMtStatusLink() {
        return mtStatusLink;
    }

    /**
     * Sets the value of the mtStatusLink property.
     * 
     * @param value
     *     allowed object is
     *     {@link Link }
     *     
     */
    public void setMtStatusLink(Link value) {
        this.mtStatusLink = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
