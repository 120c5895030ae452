/*
 * JAXB binding for a protocol element. Its name, engine-id, selector-id and attributes children
 * are bound through annotated setters.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "protocol")
final class Protocol {

	private String name;
	/**
	 * Boxed types, so a protocol with no engine-id or selector-id child leaves the field null
	 * instead of zero.
	 */
	private Integer engineId;
	private Integer selectorId;
	private Attributes attributes;

	public String getName() {
		return name;
	}

	public Integer getEngineId() {
		return engineId;
	}

	public Integer getSelectorId() {
		return selectorId;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * The annotations sit on the setters, so JAXB fills the private fields through these methods.
	 */
	@XmlElement(name = "name")
	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "engine-id")
	public void setEngineId(Integer engineId) {
		this.engineId = engineId;
	}

	@XmlElement(name = "selector-id")
	public void setSelectorId(Integer selectorId) {
		this.selectorId = selectorId;
	}

	@XmlElement(name = "attributes")
	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

}
