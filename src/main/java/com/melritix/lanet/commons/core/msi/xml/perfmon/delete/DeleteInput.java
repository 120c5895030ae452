package com.melritix.lanet.commons.core.msi.xml.perfmon.delete;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Uses the root name input like create.Input, so the two need distinct namespaces to share one
 * JAXBContext; the body is only the mon-index.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"monIndex"
})
@XmlRootElement(name = "input")
public class DeleteInput {

	@XmlElement(name = "mon-index", required = true)
	protected BigInteger monIndex;

	/**
	 * The monitor session index
	 * 
	 */
	public BigInteger getMonIndex() {
		return monIndex;
	}

	/**
	 * Définit la valeur de la propriété monIndex.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setMonIndex(BigInteger value) {
		this.monIndex = value;
	}

}
