package com.melritix.lanet.commons.core.msi.xml.perfmon.create;

import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.HostStatsType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Base input node
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"monitorDescriptor"
})
@XmlRootElement(name = "input")
public class Input {

	// Shares the root name input with DeleteInput, so one JAXBContext holding both can resolve an
	// input element only if their namespaces differ. This is the nested Input.MonitorDescriptor,
	// which has no any list, so unknown children inside it are dropped on unmarshal.
	@XmlElement(name = "monitor-descriptor", required = true)
	protected MonitorDescriptor monitorDescriptor;

	/**
	 * Obtient la valeur de la propriété monitorDescriptor.
	 * 
	 * @return possible object is
	 *         {@link Input.MonitorDescriptor }
	 *         
	 */
	public MonitorDescriptor getMonitorDescriptor() {
		return monitorDescriptor;
	}

	/**
	 * Définit la valeur de la propriété monitorDescriptor.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Input.MonitorDescriptor }
	 *     
	 */
	public void setMonitorDescriptor(MonitorDescriptor value) {
		monitorDescriptor = value;
	}


	/**
	 * Information on the monitoring session
	 * 
	 * <p>Classe Java pour anonymous complex type.
	 * 
	 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="monitor-interval" type="{http://www.w3.org/2001/XMLSchema}unsignedByte"/>
	 *         &lt;element name="host-stats-type" type="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}host-stats-type" minOccurs="0"/>
	 *         &lt;element name="source-ip" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
	 *         &lt;element name="destination-ip" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
	 *         &lt;element name="source-port" type="{http://www.w3.org/2001/XMLSchema}unsignedShort" minOccurs="0"/>
	 *         &lt;element name="destination-port" type="{http://www.w3.org/2001/XMLSchema}unsignedShort" minOccurs="0"/>
	 *         &lt;element name="ip-protocol" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" minOccurs="0"/>
	 *         &lt;element name="flow-stats-type" type="{urn:cisco:params:xml:ns:yang:medianet-performance-monitoring}flow-stats-type" minOccurs="0"/>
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
		"monitorInterval",
		"hostStatsType",
		"sourceIp",
		"destinationIp",
		"sourcePort",
		"destinationPort",
		"ipProtocol",
		"flowStatsType"
	})
	public static class MonitorDescriptor {
	
		// Field order matches propOrder and sets the child element sequence. The only required
		// child, kept as text, so the interval is passed through with no numeric parsing or range
		// check.
		@XmlElement(name = "monitor-interval", required = true)
		protected String monitorInterval;
		// Every optional child is null when absent and is then left out on marshal.
		@XmlElement(name = "host-stats-type")
		protected HostStatsType hostStatsType;
		@XmlElement(name = "source-ip")
		protected String sourceIp;
		@XmlElement(name = "destination-ip")
		protected String destinationIp;
		// Integer rather than int, so a missing port stays null instead of reading as 0; the 0 to
		// 65535 range is not checked here.
		@XmlElement(name = "source-port")
		protected Integer sourcePort;
		@XmlElement(name = "destination-port")
		protected Integer destinationPort;
		@XmlElement(name = "ip-protocol")
		protected IpProtocol ipProtocol;
		@XmlElement(name = "flow-stats-type")
		protected FlowStatsType flowStatsType;
	
		/**
		 * Monitoring interval
		 * 
		 */
		public String getMonitorInterval() {
			return monitorInterval;
		}
	
		/**
		 * Définit la valeur de la propriété monitorInterval.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setMonitorInterval(String value) {
			this.monitorInterval = value;
		}
	
		/**
		 * Obtient la valeur de la propriété hostStatsType.
		 * 
		 * @return possible object is
		 *     {@link HostStatsType }
		 *     
		 */
		public HostStatsType getHostStatsType() {
			return hostStatsType;
		}
	
		/**
		 * Définit la valeur de la propriété hostStatsType.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link HostStatsType}
		 *     
		 */
		public void setHostStatsType(HostStatsType value) {
			this.hostStatsType = value;
		}
	
		/**
		 * Source IP address
		 * 
		 */
		public String getSourceIp() {
			return sourceIp;
		}
	
		/**
		 * Définit la valeur de la propriété sourceIp.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setSourceIp(String value) {
			this.sourceIp = value;
		}
	
		/**
		 * Destination IP address
		 * 
		 */
		public String getDestinationIp() {
			return destinationIp;
		}
	
		/**
		 * Définit la valeur de la propriété destinationIp.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setDestinationIp(String value) {
			this.destinationIp = value;
		}
	
		/**
		 * Source port
		 * 
		 */
		public Integer getSourcePort() {
			return sourcePort;
		}
	
		/**
		 * Définit la valeur de la propriété sourcePort.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link Integer }
		 *     
		 */
		public void setSourcePort(Integer value) {
			this.sourcePort = value;
		}
	
		/**
		 * Destination port
		 * 
		 */
		public Integer getDestinationPort() {
			return destinationPort;
		}
	
		/**
		 * Définit la valeur de la propriété destinationPort.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link Integer }
		 *     
		 */
		public void setDestinationPort(Integer value) {
			this.destinationPort = value;
		}
	
		/**
		 * Obtient la valeur de la propriété ipProtocol.
		 * 
		 * @return possible object is
		 *     {@link IpProtocol }
		 *     
		 */
		public IpProtocol getIpProtocol() {
			return ipProtocol;
		}
	
		/**
		 * Définit la valeur de la propriété ipProtocol.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link IpProtocol }
		 *     
		 */
		public void setIpProtocol(IpProtocol value) {
			this.ipProtocol = value;
		}
	
		/**
		 * Obtient la valeur de la propriété flowStatsType.
		 * 
		 * @return possible object is
		 *     {@link FlowStatsType }
		 *     
		 */
		public FlowStatsType getFlowStatsType() {
			return flowStatsType;
		}
	
		/**
		 * Définit la valeur de la propriété flowStatsType.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link FlowStatsType }
		 *     
		 */
		public void setFlowStatsType(FlowStatsType value) {
			this.flowStatsType = value;
		}
	
	}

}
