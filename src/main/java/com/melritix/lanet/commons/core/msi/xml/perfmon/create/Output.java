package com.melritix.lanet.commons.core.msi.xml.perfmon.create;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Base output node
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"monIndex"
})
@XmlRootElement(name = "output")
public class Output {

	// BigInteger holds an index of any size without overflow; it stays null if the reply lacks
	// mon-index and no schema validation is set.
	@XmlElement(name = "mon-index", required = true)
	protected BigInteger monIndex;

	/**
	 * Allocated monitoring session index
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
