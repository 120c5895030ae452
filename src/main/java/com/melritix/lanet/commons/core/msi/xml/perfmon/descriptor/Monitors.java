package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.Link;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="mon-element-link" type="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}link" maxOccurs="unbounded" minOccurs="0"/>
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
	"monElementLink"
})
@XmlRootElement(name = "monitors")
public class Monitors {

	// Each entry is written as its own mon-element-link in list order; a null or empty list
	// marshals to an empty monitors element.
	@XmlElement(name = "mon-element-link")
	protected List<Link> monElementLink;

	/**
	 * Gets the value of the monElementLink property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the monElementLink property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getMonElementLink().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Link }
	 * 
	 * 
	 */
	public List<Link> getMonElementLink() {
		// Created on first access, so callers can add without a null check; since fields are bound
		// directly, JAXB fills this field itself when unmarshalling.
		if (monElementLink == null) {
			monElementLink = new ArrayList<Link>();
		}
		return this.monElementLink;
	}

}
