/*
 * Holds the stored layout of one user's view of one site as a bean that JAXB maps, with userName
 * and siteId as XML attributes and each position as a position element inside a positions wrapper.
 * getPositions creates an empty set when none is held, so the collection it returns is never null.
 */
package com.melritix.lanet.server.core.topologyLayoutManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The stored layout of one user's view of one site: the entity positions, under siteLayout in
 * the layout file.
 */
public class LayoutXmlModel {
	private String userName;
	private String siteId;
	private Set<EntityPosition> positions;

	public LayoutXmlModel() {
	}

	public LayoutXmlModel(String userName, String siteId, Set<EntityPosition> positions) {
		this.userName = userName;
		this.siteId = siteId;
		// Copies into a new HashSet, so later changes to the caller's set do not reach this model;
		// a null set throws NullPointerException here.
		this.positions = new HashSet<>(positions);
	}

	@XmlAttribute
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@XmlAttribute
	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * @return the positions, empty if the element had none
	 */
	@XmlElementWrapper(name = "positions")
	@XmlElement(name = "position")
	public Set<EntityPosition> getPositions() {
		// Null after the no-argument constructor, after setPositions(null), or when the XML held
		// no positions element; the created set is kept, so callers may add to it directly.
		if (positions == null) {
			positions = new HashSet<>();
		}
		return positions;
	}

	public void setPositions(Set<EntityPosition> positions) {
		this.positions = positions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LayoutXmlModel that = (LayoutXmlModel) o;
		// Compares the positions field itself, as sets, so order does not matter.
		return Objects.equals(userName, that.userName) && Objects.equals(siteId, that.siteId) && Objects.equals(positions, that.positions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, siteId, positions);
	}
}
