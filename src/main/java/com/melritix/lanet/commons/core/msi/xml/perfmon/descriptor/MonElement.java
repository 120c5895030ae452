package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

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
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}mon-index"/>
 *         &lt;element name="monitor-descriptor-link" type="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}link"/>
 *         &lt;element name="reports-link" type="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}link"/>
 *         &lt;any processContents='lax' maxOccurs="unbounded" minOccurs="0"/>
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
	"monIndex",
	"monitorDescriptorLink",
	"reportsLink",
	"any"
})
@XmlRootElement(name = "mon-element")
public class MonElement {

	// Required like both links below, yet a document missing any of them still unmarshals with
	// nulls unless a schema is set on the unmarshaller.
	@XmlElement(name = "mon-index", required = true)
	protected BigInteger monIndex;
	@XmlElement(name = "monitor-descriptor-link", required = true)
	protected Link monitorDescriptorLink;
	@XmlElement(name = "reports-link", required = true)
	protected Link reportsLink;
	// Holds elements after reports-link; lax means ones known to the JAXBContext are unmarshalled
	// into their classes and others are kept as DOM elements, so they survive a read-then-write
	// round trip.
	@XmlAnyElement(lax = true)
	protected List<Object> any;

	/**
	 * Obtient la valeur de la propriété monIndex.
	 * 
	 * @return possible object is
	 * {@link BigInteger}
	 */
	public BigInteger getMonIndex() {
		return monIndex;
	}

	/**
	 * Définit la valeur de la propriété monIndex.
	 * 
	 * @param value
	 * allowed object is
	 * {@link BigInteger }
	 */
	public void setMonIndex(BigInteger value) {
		monIndex = value;
	}

	/**
	 * Obtient la valeur de la propriété monitorDescriptorLink.
	 * 
	 * @return possible object is
	 * {@link Link }
	 */
	public Link getMonitorDescriptorLink() {
		return monitorDescriptorLink;
	}

	/**
	 * Définit la valeur de la propriété monitorDescriptorLink.
	 * 
	 * @param value
	 * allowed object is
	 * {@link Link }
	 */
	public void setMonitorDescriptorLink(Link value) {
		monitorDescriptorLink = value;
	}

	/**
	 * Obtient la valeur de la propriété reportsLink.
	 * 
	 * @return possible object is
	 * {@link Link }
	 */
	public Link getReportsLink() {
		return reportsLink;
	}

	/**
	 * Définit la valeur de la propriété reportsLink.
	 * 
	 * @param value
	 * allowed object is
	 * {@link Link }
	 */
	public void setReportsLink(Link value) {
		reportsLink = value;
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
	 */
	public List<Object> getAny() {
		// Created on first use, so callers can add without a null check; the list is live, and
		// additions appear on the next marshal.
		if (any == null) {
			any = new ArrayList<Object>();
		}
		return this.any;
	}

}
