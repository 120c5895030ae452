package com.melritix.lanet.commons.core.msi.xml.modules;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so JAXB reads and writes them without calling the getters or setters
 * below; logic added to an accessor does not run during marshalling or unmarshalling. propOrder
 * fixes the output element order and must name every mapped field, or creating the JAXBContext
 * fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"msiVersion",
	"moduleElement"
})
@XmlRootElement(name = "modules")
public class Modules {

	// Marked required for the schema only; without a schema set on the unmarshaller, a document
	// lacking msi-version still loads and leaves this null.
	@XmlElement(name = "msi-version", required = true)
	protected String msiVersion;
	// Stays null until getModuleElement is called or a module-element is read; a null or empty
	// list marshals to no elements.
	@XmlElement(name = "module-element")
	protected List<Modules.ModuleElement> moduleElement;

	/**
	 * Obtient la valeur de la propriété msiVersion.
	 * 
	 * @return possible object is
	 *         {@link String }
	 *         
	 */
	public String getMsiVersion() {
		return msiVersion;
	}

	/**
	 * Définit la valeur de la propriété msiVersion.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMsiVersion(String value) {
		msiVersion = value;
	}

	/**
	 * Gets the value of the moduleElement property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the moduleElement property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getModuleElement().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Modules.ModuleElement }
	 * 
	 * 
	 */
	public List<Modules.ModuleElement> getModuleElement() {
		// Created on first access so callers can add to the returned list without a null check.
		if (moduleElement == null) {
			moduleElement = new ArrayList<Modules.ModuleElement>();
		}
		return this.moduleElement;
	}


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
	 *         &lt;element ref="{http://msi.cisco.com/schema/common}name"/>
	 *         &lt;element ref="{http://msi.cisco.com/schema/common}description"/>
	 *         &lt;element ref="{http://msi.cisco.com/schema/common}revision"/>
	 *         &lt;element name="uri-prefix" type="{http://msi.cisco.com/schema/common}UriType"/>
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
		"name",
		"description",
		"revision",
		"uriPrefix",
		"any"
	})
	public static class ModuleElement {
	
		// Like msiVersion, these four required strings are left null when their elements are
		// absent, rather than failing the read.
		@XmlElement(required = true)
		protected String name;
		@XmlElement(required = true)
		protected String description;
		@XmlElement(required = true)
		protected String revision;
		@XmlElement(name = "uri-prefix", required = true)
		protected String uriPrefix;
		// Keeps any elements after uri-prefix; lax means ones known to the JAXBContext become
		// bound objects and the rest stay DOM elements, so they survive a round trip.
		@XmlAnyElement(lax = true)
		protected List<Object> any;
	
		/**
		 * Obtient la valeur de la propriété name.
		 * 
		 * @return possible object is
		 *     {@link String }
		 *     
		 */
		public String getName() {
			return name;
		}
	
		/**
		 * Définit la valeur de la propriété name.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setName(String value) {
			this.name = value;
		}
	
		/**
		 * Obtient la valeur de la propriété description.
		 * 
		 * @return possible object is
		 *     {@link String }
		 *     
		 */
		public String getDescription() {
			return description;
		}
	
		/**
		 * Définit la valeur de la propriété description.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setDescription(String value) {
			this.description = value;
		}
	
		/**
		 * Obtient la valeur de la propriété revision.
		 * 
		 * @return possible object is
		 *     {@link String }
		 *     
		 */
		public String getRevision() {
			return revision;
		}
	
		/**
		 * Définit la valeur de la propriété revision.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setRevision(String value) {
			this.revision = value;
		}
	
		/**
		 * Obtient la valeur de la propriété uriPrefix.
		 * 
		 * @return possible object is
		 *     {@link String }
		 *     
		 */
		public String getUriPrefix() {
			return uriPrefix;
		}
	
		/**
		 * Définit la valeur de la propriété uriPrefix.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setUriPrefix(String value) {
			this.uriPrefix = value;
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
			// Same lazy creation; the list is live, so edits appear on the next marshal.
			if (any == null) {
				any = new ArrayList<Object>();
			}
			return this.any;
		}
	
	}

}
