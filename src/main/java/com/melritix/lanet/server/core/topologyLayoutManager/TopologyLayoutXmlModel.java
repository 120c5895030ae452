/*
 * JAXB root of one layout file: a topologyLayouts element wrapping a siteLayouts element with one
 * siteLayout entry per user-and-site layout.
 */
package com.melritix.lanet.server.core.topologyLayoutManager;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "topologyLayouts")
public class TopologyLayoutXmlModel {
	@XmlAttribute(name = "fileFormatVersion")
	public static final String VERSION = "1";
	@XmlElementWrapper(name = "siteLayouts", required = true)
	@XmlElement(name = "siteLayout")
	private Set<LayoutXmlModel> siteLayouts;
	
	/**
	 * JAXB needs this constructor to create the model when unmarshalling.
	 */
	public TopologyLayoutXmlModel() {}
	/**
	 * The given set is copied, so later changes to the caller's set do not reach this model; the
	 * getter instead hands out the held set itself.
	 */
	public TopologyLayoutXmlModel(Set<LayoutXmlModel> siteLayouts) {
		this.siteLayouts = new HashSet<>();
		this.siteLayouts.addAll(siteLayouts);
	}
	
	public Set<LayoutXmlModel> getAllSiteLayouts() {
		return this.siteLayouts;
	}
	public void setSiteLayouts(Set<LayoutXmlModel> siteLayouts) {
		this.siteLayouts = siteLayouts;
	}
}
