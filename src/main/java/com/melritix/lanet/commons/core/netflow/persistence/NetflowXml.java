/*
 * Holds the XML vocabulary of the NetFlow settings files and reads and writes those files as dom4j
 * Documents. Nested holder classes group element names, attribute names, fixed attribute values
 * and format version strings by section and format revision. Many newer holders extend older ones,
 * so unchanged names are inherited while a redeclared VALUE_FILE_FORMAT_VERSION hides the
 * parent's. readXmlFile and readXmlResource each get a fresh SAXReader from createReader and parse
 * from a folder or from the classpath; readXmlFile returns null when no file exists or parsing
 * fails. saveXmlFile writes a Document to folder/fileName through XMLHelper.atomicWrite, and no
 * mutable state is shared between these methods.
 */
package com.melritix.lanet.commons.core.netflow.persistence;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class NetflowXml {

	/**
	 * LogManager.getLogger() with no argument names the logger after the calling class,
	 * NetflowXml, so every message below appears under that name whichever caller triggered it.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Every constant here is a compile-time constant, so Java copies its value into each class
	 * that uses it; a changed value takes effect only in classes recompiled against this one.
	 */
	public static final String ROOT = "netflow";
    public static final String ATTRIBUTE_FILE_FORMAT_VERSION = "fileFormatVersion";
    /**
     * Appended after the whole file name, extension included: "NetFlowViewSettings.xml" becomes
     * "NetFlowViewSettings.xml-recovery". Only readXmlFile uses it.
     */
    private static final String RECOVERY_FILENAME_APPEND = "-recovery";
    
	/**
	 * These are bare names with no directory part, the shape readXmlFile and saveXmlFile expect
	 * for their fileName argument, which they resolve against a caller's folder.
	 */
	public static final String FILENAME_1_6_TOPOLOGY_VIEW = "RouterTopology.xml";

    public static final String FILENAME_1_7_TOPOLOGY_DISPLAY_FILTERS = "NetFlowTopologyDisplayFilters.xml";
    public static final String FILENAME_1_7_DEVICE_DISPLAY_FILTERS = "FilterNetflows.xml";

    public static final String FILENAME_SYSTEM_VIEW = "NetFlowSystemViewSettings.xml";
    public static final String FILENAME_NETFLOW_VIEWS = "NetFlowViewSettings.xml";
    public static final String FILENAME_DISPLAY_FILTERS = "NetFlowDisplayFilters.xml";
    /**
     * The suffix of each constant name does not follow the suffix of its file name:
     * FILENAME_DISPLAY_FILTERS_02 holds the _1_8 file, FILENAME_DISPLAY_FILTERS_1 the _2_0 file
     * and FILENAME_DISPLAY_FILTERS_1_1 the _2_1 file, so choose by value, not by the constant's
     * suffix.
     */
    public static final String FILENAME_DISPLAY_FILTERS_01 = "NetFlowDisplayFilters01.xml";
    public static final String FILENAME_DISPLAY_FILTERS_02 = "NetFlowDisplayFilters_1_8.xml";
    public static final String FILENAME_DISPLAY_FILTERS_03 = "NetFlowDisplayFilters03.xml";
    public static final String FILENAME_DISPLAY_FILTERS_1 = "NetFlowDisplayFilters_2_0.xml";
    public static final String FILENAME_DISPLAY_FILTERS_1_1 = "NetFlowDisplayFilters_2_1.xml";
    /**
     * A bare name with no leading slash; given to readXmlResource it is looked up on the classpath
     * beside this class rather than in a folder.
     */
    public static final String FILENAME_DISPLAY_FILTERS_DEFAULT_RESOURCE = "NetFlowDisplayFilterDefaults.xml";

    // obsolete
    @Deprecated
    public static class SectionRoots01 {
		/**
		 * Each section-roots holder lists the section element names under the root for one
		 * revision: 0.1 has systemview and displayfilters, 0.2 adds protocolApplications, and 0.3
		 * adds deviceview and historicalview.
		 */
		public static final String VALUE_FILE_FORMAT_VERSION = "0.1";
		public static final String ELEMENT_SYSTEM_VIEW = "systemview";
		public static final String ELEMENT_DISPLAY_FILTERS = "displayfilters";
	}
    @Deprecated
	public static class SectionRoots02 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.2";
		public static final String ELEMENT_SYSTEM_VIEW = "systemview";
		public static final String ELEMENT_DISPLAY_FILTERS = "displayfilters";
		public static final String ELEMENT_PROTOCOL_APPLICATIONS = "protocolApplications";
	}
    @Deprecated
	public static class SectionRoots03 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.3";
		public static final String ELEMENT_SYSTEM_VIEW = "systemview";
		public static final String ELEMENT_DEVICE_VIEW = "deviceview";
		public static final String ELEMENT_HISTORICAL_VIEW = "historicalview";
		public static final String ELEMENT_DISPLAY_FILTERS = "displayfilters";
		public static final String ELEMENT_PROTOCOL_APPLICATIONS = "protocolApplications";
	}
	/**
	 * SectionRoots1, 11 and 12 declare only a new VALUE_FILE_FORMAT_VERSION and inherit every
	 * element name from SectionRoots03. A static field redeclared in a subclass hides the
	 * parent's, so SectionRoots12.VALUE_FILE_FORMAT_VERSION is "1.2" while
	 * SectionRoots12.ELEMENT_DEVICE_VIEW resolves up the chain to "deviceview".
	 */
	@Deprecated
	public static class SectionRoots1 extends SectionRoots03 {
	    public static final String VALUE_FILE_FORMAT_VERSION = "1.0";
	}
	@Deprecated
	public static class SectionRoots11 extends SectionRoots1 {
	    public static final String VALUE_FILE_FORMAT_VERSION = "1.1";
	}
    public static class SectionRoots12 extends SectionRoots11 {
        public static final String VALUE_FILE_FORMAT_VERSION = "1.2";
    }

    // obsolete
    @Deprecated
	public static class SystemView01 {
		/**
		 * SystemView01 and SystemView02 carry the same four attribute names and differ only in
		 * their version string.
		 */
		public static final String VALUE_FILE_FORMAT_VERSION = "0.1";
		public static final String ATTRIBUTE_MERGE_FLOWS = "mergeFlows";
		public static final String ATTRIBUTE_DISPLAY_FILTER = "displayFilter";
		public static final String ATTRIBUTE_N_FLOW_SET = "nFlowSet";
		public static final String ATTRIBUTE_N_FLOWS = "nFlows";
	}
    @Deprecated
	public static class SystemView02 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.2";
		public static final String ATTRIBUTE_MERGE_FLOWS = "mergeFlows";
		public static final String ATTRIBUTE_DISPLAY_FILTER = "displayFilter";
		public static final String ATTRIBUTE_N_FLOW_SET = "nFlowSet";
		public static final String ATTRIBUTE_N_FLOWS = "nFlows";
	}
    @Deprecated
	public static class SystemView03 {
		/**
		 * Revision 0.3 keeps the earlier four attributes and adds bidirectionalMergedFlows and
		 * colorMapping; SystemView1 inherits all six and hides only the version string.
		 */
		public static final String VALUE_FILE_FORMAT_VERSION = "0.3";
		public static final String ATTRIBUTE_MERGE_FLOWS = "mergeFlows";
		public static final String ATTRIBUTE_BIDIRECTIONAL_MERGED_FLOWS = "bidirectionalMergedFlows";
		public static final String ATTRIBUTE_COLOR_MAPPING = "colorMapping";
		public static final String ATTRIBUTE_DISPLAY_FILTER = "displayFilter";
		public static final String ATTRIBUTE_N_FLOW_SET = "nFlowSet";
		public static final String ATTRIBUTE_N_FLOWS = "nFlows";
	}
	// Same as before except the file format version starts at 1.0
	public static class SystemView1 extends SystemView03 {
		public static final String VALUE_FILE_FORMAT_VERSION = "1.0";
	}

	/**
	 * The device view shares mergeFlows, bidirectionalMergedFlows, colorMapping and displayFilter
	 * with the system view, lacks nFlowSet and nFlows, and adds endPoints plus a "tables" child
	 * element.
	 */
	@Deprecated
	public static class DeviceView03 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.3";
		public static final String ATTRIBUTE_MERGE_FLOWS = "mergeFlows";
		public static final String ATTRIBUTE_BIDIRECTIONAL_MERGED_FLOWS = "bidirectionalMergedFlows";
		public static final String ATTRIBUTE_COLOR_MAPPING = "colorMapping";
		public static final String ATTRIBUTE_END_POINTS = "endPoints";
		public static final String ATTRIBUTE_DISPLAY_FILTER = "displayFilter";
		public static final String ELEMENT_TABLES = "tables";
	}
	public static class DeviceView1 extends DeviceView03 {
		public static final String VALUE_FILE_FORMAT_VERSION = "1.0";
	}

    /**
     * The historical view declares nothing of its own, so every name comes from the device view:
     * HistoricalView03.VALUE_FILE_FORMAT_VERSION is "0.3" and
     * HistoricalView1.VALUE_FILE_FORMAT_VERSION is "1.0" from DeviceView1.
     */
    @Deprecated
	public static class HistoricalView03 extends DeviceView03 {
	}
	public static class HistoricalView1 extends DeviceView1 {
	}

	/**
	 * The Tables, Table and Column holders carry no version string, and their later classes only
	 * extend the earlier ones, so Column1.ATTRIBUTE_SORT_RANK is the same "sortRank" declared in
	 * Column01.
	 */
	@Deprecated
	public static class Tables03 {
		public static final String ELEMENT_TABLE = "table";
	}
	public static class Tables1 extends Tables03 {
	}

	@Deprecated
	public static class Table03 {
		public static final String ATTRIBUTE_NAME = "name";
		public static final String ELEMENT_COLUMN = "column";
	}
	public static class Table1 extends Table03 {
	}

	@Deprecated
	public static class Column01 {
		public static final String ATTRIBUTE_INDEX = "index";
		public static final String ATTRIBUTE_COLUMN_NAME = "columnName";
		public static final String ATTRIBUTE_WIDTH = "width";
		public static final String ATTRIBUTE_SORT_RANK = "sortRank";
		public static final String ATTRIBUTE_ASCENDING = "ascending";
	}
	@Deprecated
	public static class Column03 extends Column01 {
	}
	public static class Column1 extends Column03 {
	}

    /**
     * The DisplayFilters holders differ only in version string, and the child element is "filter"
     * at each revision. None of them extends another, so a name added to one is not visible
     * through the rest.
     */
    @Deprecated
	public static class DisplayFilters01 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.1";
		public static final String ELEMENT_FILTER = "filter";
	}
    @Deprecated
	public static class DisplayFilters02 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.2";
		public static final String ELEMENT_FILTER = "filter";
	}
    @Deprecated
	public static class DisplayFilters03 {
		public static final String VALUE_FILE_FORMAT_VERSION = "0.3";
		public static final String ELEMENT_FILTER = "filter";
	}
    @Deprecated
	public static class DisplayFilters1 {
		public static final String VALUE_FILE_FORMAT_VERSION = "1.0";
		public static final String ELEMENT_FILTER = "filter";
	}
    @Deprecated
	public static class DisplayFilters11 {
		public static final String VALUE_FILE_FORMAT_VERSION = "1.1";
		public static final String ELEMENT_FILTER = "filter";
	}
	public static class DisplayFilters12 {
	    public static final String VALUE_FILE_FORMAT_VERSION = "1.2";
	    public static final String ELEMENT_FILTER = "filter";
	}

	/**
	 * Revision 0.1 stores a filter as flat attributes on one element, such as filterBy, layer-4
	 * protocol and port, ipV4Filter, dscpFilter, bit-rate and byte-count bounds and an interface
	 * device, name and direction, with no nested entries.
	 */
	@Deprecated	
	public static class DisplayFilter01 {
		public static final String ATTRIBUTE_NAME = "name";
		public static final String ATTRIBUTE_FILTER_BY = "filterBy";
		public static final String ATTRIBUTE_L4PROTOCOL_FILTER = "l4ProtocolFilter";
		public static final String ATTRIBUTE_L4PROTOCOL_FILTER_PORT = "l4ProtocolFilterPort";
		public static final String ATTRIBUTE_L4PROTOCOL_PORT_FILTER = "l4ProtocolPortFilter";
		public static final String ATTRIBUTE_PORT_FILTER = "portFilter";
		public static final String ATTRIBUTE_IPV4_FILTER = "ipV4Filter"; 
		public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
		public static final String ATTRIBUTE_BITRATE_FILTER_MIN = "bitRateFilterMin";
		public static final String ATTRIBUTE_BITRATE_FILTER_MAX = "bitRateFilterMax";
		public static final String ATTRIBUTE_BYTE_COUNT_FILTER_MIN = "byteCountFilterMin";
		public static final String ATTRIBUTE_BYTE_COUNT_FILTER_MAX = "byteCountFilterMax";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
		public static final String ATTRIBUTE_INTERFACE_FILTER_NAME = "interfaceFilterInterfaceName";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
	}
    /**
     * From 0.2 a filter carries name, uuid and editable plus nested "entry" elements;
     * DisplayFilter03 and DisplayFilter1 inherit these four names unchanged.
     */
    @Deprecated
	public static class DisplayFilter02 {
		public static final String ATTRIBUTE_NAME = "name";
		public static final String ATTRIBUTE_UUID = "uuid";
		public static final String ATTRIBUTE_EDITABLE = "editable";
		public static final String ELEMENT_ENTRY = "entry";
	}
    @Deprecated
	public static class DisplayFilter03 extends DisplayFilter02 {
	}
    @Deprecated
	public static class DisplayFilter1 extends DisplayFilter03 {
	}
    /**
     * At 1.1 the filter no longer names an entry child directly and instead has
     * colorMappingDefinitions and entries elements; the entry element name now lives in
     * DisplayFilterEntry11.ELEMENT_ENTRY. DisplayFilter12 repeats the same five names as a
     * separate class, not a subclass.
     */
    @Deprecated
	public static class DisplayFilter11 {
	    public static final String ATTRIBUTE_NAME = "name";
	    public static final String ATTRIBUTE_UUID = "uuid";
	    public static final String ATTRIBUTE_EDITABLE = "editable";
	    public static final String ELEMENT_COLOR_MAPPING_DEFINITIONS = "colorMappingDefinitions";
	    public static final String ELEMENT_ENTRIES = "entries";
	}
	public static class DisplayFilter12 {
	    public static final String ATTRIBUTE_NAME = "name";
	    public static final String ATTRIBUTE_UUID = "uuid";
	    public static final String ATTRIBUTE_EDITABLE = "editable";
	    public static final String ELEMENT_COLOR_MAPPING_DEFINITIONS = "colorMappingDefinitions";
	    public static final String ELEMENT_ENTRIES = "entries";
	}
    
    /**
     * Each colour mapping definition element has a label and a colorRgb attribute; the 11 and 12
     * holders are separate classes with identical values, so editing one leaves the other as it
     * was.
     */
    @Deprecated
	public static class ColorMappingDefinition11 {
	    public static final String ELEMENT_COLOR_MAPPING_DEFINITION = "colorMappingDefinition";
	    public static final String ATTRIBUTE_LABEL = "label";
	    public static final String ATTRIBUTE_COLOR = "colorRgb"; 
	}
	public static class ColorMappingDefinition12 {
	    public static final String ELEMENT_COLOR_MAPPING_DEFINITION = "colorMappingDefinition";
	    public static final String ATTRIBUTE_LABEL = "label";
	    public static final String ATTRIBUTE_COLOR = "colorRgb"; 
	}

	/**
	 * The type attribute takes "settings" or "reference". At 0.2 flow size has a single min/max
	 * pair, flowSizeFilterMin and flowSizeFilterMax, next to flowSizeType.
	 */
	@Deprecated
	public static class DisplayFilterEntry02 {
		public static final String ATTRIBUTE_TYPE = "type";
		public static final String VALUE_TYPE_SETTINGS = "settings";
		public static final String VALUE_TYPE_REFERENCE = "reference";
		public static final String ATTRIBUTE_UUID = "uuid";
		public static final String ATTRIBUTE_ACTION = "action";
		public static final String ATTRIBUTE_FILTER_ON = "filterOn";
		public static final String ATTRIBUTE_PROTOCOL_APPLICATION_FILTER = "protocolApplicationFilter";
		public static final String ATTRIBUTE_IP_FILTER_MATCH_TYPE = "ipFilterMatchType";
		public static final String ATTRIBUTE_IP_FILTER_SOURCE_STRING = "ipFilterSourceString";
		public static final String ATTRIBUTE_IP_FILTER_DESTINATION_STRING = "ipFilterDestinationString";
		public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
		public static final String ATTRIBUTE_FLOW_SIZE_TYPE = "flowSizeType";
		public static final String ATTRIBUTE_FLOW_SIZE_FILTER_MIN = "flowSizeFilterMin";
		public static final String ATTRIBUTE_FLOW_SIZE_FILTER_MAX = "flowSizeFilterMax";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
		public static final String ATTRIBUTE_INTERFACE_FILTER_INTERFACE_NAME = "interfaceFilterInterfaceName";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
	}
	/**
	 * Revision 0.3 drops the single flow-size pair for separate rate, bytes and packets min/max
	 * pairs, and adds TCP flags match type and value, asn match type with source and destination
	 * strings, and nextHopFilterString.
	 */
	@Deprecated
	public static class DisplayFilterEntry03 {
		public static final String ATTRIBUTE_TYPE = "type";
		public static final String VALUE_TYPE_SETTINGS = "settings";
		public static final String VALUE_TYPE_REFERENCE = "reference";
		public static final String ATTRIBUTE_UUID = "uuid";
		public static final String ATTRIBUTE_ACTION = "action";
		public static final String ATTRIBUTE_FILTER_ON = "filterOn";
		public static final String ATTRIBUTE_PROTOCOL_APPLICATION_FILTER = "protocolApplicationFilter";
		public static final String ATTRIBUTE_IP_FILTER_MATCH_TYPE = "ipFilterMatchType";
		public static final String ATTRIBUTE_IP_FILTER_SOURCE_STRING = "ipFilterSourceString";
		public static final String ATTRIBUTE_IP_FILTER_DESTINATION_STRING = "ipFilterDestinationString";
		public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
		public static final String ATTRIBUTE_FLOW_SIZE_TYPE = "flowSizeType";
		public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MIN = "flowSizeRateFilterMin";
		public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MAX = "flowSizeRateFilterMax";
		public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MIN = "flowSizeBytesFilterMin";
		public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MAX = "flowSizeBytesFilterMax";
		public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MIN = "flowSizePacketsFilterMin";
		public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MAX = "flowSizePacketsFilterMax";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
		public static final String ATTRIBUTE_INTERFACE_FILTER_INTERFACE_NAME = "interfaceFilterInterfaceName";
		public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
		public static final String ATTRIBUTE_TCP_FLAGS_FILTER_MATCH_TYPE = "tcpFlagsFilterMatchType";
		public static final String ATTRIBUTE_TCP_FLAGS_FILTER_VALUE = "tcpFlagsFilterValue";
		public static final String ATTRIBUTE_ASN_FILTER_MATCH_TYPE = "asnFilterMatchType";
		public static final String ATTRIBUTE_ASN_FILTER_SOURCE_STRING = "asnFilterSourceString";
		public static final String ATTRIBUTE_ASN_FILTER_DESTINATION_STRING = "asnFilterDestinationString";
		public static final String ATTRIBUTE_NEXT_HOP_FILTER_STRING = "nextHopFilterString";
	}
	
	/**
	 * Revision 1.0 keeps every 0.3 name and adds ipVersionMatchType, ipFilterOn and ipv6FilterOn,
	 * IPv6 source, destination, next-hop and flow-label strings, and match type with source and
	 * destination strings for MAC address, VLAN and country.
	 */
	@Deprecated
    public static class DisplayFilterEntry1 {
        public static final String ATTRIBUTE_TYPE = "type";
        public static final String VALUE_TYPE_SETTINGS = "settings";
        public static final String VALUE_TYPE_REFERENCE = "reference";
        public static final String ATTRIBUTE_UUID = "uuid";
        public static final String ATTRIBUTE_ACTION = "action";
        public static final String ATTRIBUTE_IP_VERSION_MATCH_TYPE = "ipVersionMatchType";
        public static final String ATTRIBUTE_FILTER_ON = "filterOn";
        public static final String ATTRIBUTE_IP_FILTER_ON = "ipFilterOn";
        public static final String ATTRIBUTE_IPV6_FILTER_ON = "ipv6FilterOn";
        public static final String ATTRIBUTE_PROTOCOL_APPLICATION_FILTER = "protocolApplicationFilter";
        public static final String ATTRIBUTE_IP_FILTER_MATCH_TYPE = "ipFilterMatchType";
        public static final String ATTRIBUTE_IP_FILTER_SOURCE_STRING = "ipFilterSourceString";
        public static final String ATTRIBUTE_IP_FILTER_DESTINATION_STRING = "ipFilterDestinationString";
        public static final String ATTRIBUTE_IPV6_FILTER_SOURCE_STRING = "ipv6FilterSourceString";
        public static final String ATTRIBUTE_IPV6_FILTER_DESTINATION_STRING = "ipv6FilterDestinationString";
        public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
        public static final String ATTRIBUTE_FLOW_SIZE_TYPE = "flowSizeType";
        public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MIN = "flowSizeRateFilterMin";
        public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MAX = "flowSizeRateFilterMax";
        public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MIN = "flowSizeBytesFilterMin";
        public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MAX = "flowSizeBytesFilterMax";
        public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MIN = "flowSizePacketsFilterMin";
        public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MAX = "flowSizePacketsFilterMax";
        public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
        public static final String ATTRIBUTE_INTERFACE_FILTER_INTERFACE_NAME = "interfaceFilterInterfaceName";
        public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
        public static final String ATTRIBUTE_TCP_FLAGS_FILTER_MATCH_TYPE = "tcpFlagsFilterMatchType";
        public static final String ATTRIBUTE_TCP_FLAGS_FILTER_VALUE = "tcpFlagsFilterValue";
        public static final String ATTRIBUTE_ASN_FILTER_MATCH_TYPE = "asnFilterMatchType";
        public static final String ATTRIBUTE_ASN_FILTER_SOURCE_STRING = "asnFilterSourceString";
        public static final String ATTRIBUTE_ASN_FILTER_DESTINATION_STRING = "asnFilterDestinationString";
        public static final String ATTRIBUTE_NEXT_HOP_FILTER_STRING = "nextHopFilterString";
        public static final String ATTRIBUTE_NEXT_HOP_IPV6_FILTER_STRING = "nextHopIpv6FilterString";
        public static final String ATTRIBUTE_IPV6_FLOW_LABEL_FILTER_STRING = "ipv6FlowLabelFilterString";
        public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_MATCH_TYPE = "macAddressFilterMatchType";
        public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_SOURCE_STRING = "macAddressFilterSourceString";
        public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_DESTINATION_STRING = "macAddressFilterDestinationString";
        public static final String ATTRIBUTE_VLAN_FILTER_MATCH_TYPE = "vlanFilterMatchType";
        public static final String ATTRIBUTE_VLAN_FILTER_SOURCE_STRING = "vlanFilterSourceString";
        public static final String ATTRIBUTE_VLAN_FILTER_DESTINATION_STRING = "vlanFilterDestinationString";
        public static final String ATTRIBUTE_COUNTRY_FILTER_MATCH_TYPE = "countryFilterMatchType";
        public static final String ATTRIBUTE_COUNTRY_FILTER_SOURCE_STRING = "countryFilterSourceString";
        public static final String ATTRIBUTE_COUNTRY_FILTER_DESTINATION_STRING = "countryFilterDestinationString";
    }
	   
    /**
     * Revision 1.1 adds the entry element name itself, colorMappingId, and a user-name match type
     * with source and destination strings. Those three attribute values use the plural "userNames"
     * although the constant names say USER_NAME.
     */
    @Deprecated
    public static class DisplayFilterEntry11 {
	    public static final String ELEMENT_ENTRY = "entry";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String VALUE_TYPE_SETTINGS = "settings";
	public static final String VALUE_TYPE_REFERENCE = "reference";
	public static final String ATTRIBUTE_UUID = "uuid";
	public static final String ATTRIBUTE_ACTION = "action";
	public static final String ATTRIBUTE_IP_VERSION_MATCH_TYPE = "ipVersionMatchType";
	public static final String ATTRIBUTE_COLOR_MAPPING_ID = "colorMappingId";
	public static final String ATTRIBUTE_FILTER_ON = "filterOn";
	public static final String ATTRIBUTE_IP_FILTER_ON = "ipFilterOn";
	public static final String ATTRIBUTE_IPV6_FILTER_ON = "ipv6FilterOn";
	public static final String ATTRIBUTE_PROTOCOL_APPLICATION_FILTER = "protocolApplicationFilter";
	public static final String ATTRIBUTE_IP_FILTER_MATCH_TYPE = "ipFilterMatchType";
	public static final String ATTRIBUTE_IP_FILTER_SOURCE_STRING = "ipFilterSourceString";
	public static final String ATTRIBUTE_IP_FILTER_DESTINATION_STRING = "ipFilterDestinationString";
	public static final String ATTRIBUTE_IPV6_FILTER_SOURCE_STRING = "ipv6FilterSourceString";
	public static final String ATTRIBUTE_IPV6_FILTER_DESTINATION_STRING = "ipv6FilterDestinationString";
	public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
	public static final String ATTRIBUTE_FLOW_SIZE_TYPE = "flowSizeType";
	public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MIN = "flowSizeRateFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MAX = "flowSizeRateFilterMax";
	public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MIN = "flowSizeBytesFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MAX = "flowSizeBytesFilterMax";
	public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MIN = "flowSizePacketsFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MAX = "flowSizePacketsFilterMax";
	public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
	public static final String ATTRIBUTE_INTERFACE_FILTER_INTERFACE_NAME = "interfaceFilterInterfaceName";
	public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
	public static final String ATTRIBUTE_TCP_FLAGS_FILTER_MATCH_TYPE = "tcpFlagsFilterMatchType";
	public static final String ATTRIBUTE_TCP_FLAGS_FILTER_VALUE = "tcpFlagsFilterValue";
	public static final String ATTRIBUTE_ASN_FILTER_MATCH_TYPE = "asnFilterMatchType";
	public static final String ATTRIBUTE_ASN_FILTER_SOURCE_STRING = "asnFilterSourceString";
	public static final String ATTRIBUTE_ASN_FILTER_DESTINATION_STRING = "asnFilterDestinationString";
	public static final String ATTRIBUTE_NEXT_HOP_FILTER_STRING = "nextHopFilterString";
	public static final String ATTRIBUTE_NEXT_HOP_IPV6_FILTER_STRING = "nextHopIpv6FilterString";
	public static final String ATTRIBUTE_IPV6_FLOW_LABEL_FILTER_STRING = "ipv6FlowLabelFilterString";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_MATCH_TYPE = "macAddressFilterMatchType";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_SOURCE_STRING = "macAddressFilterSourceString";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_DESTINATION_STRING = "macAddressFilterDestinationString";
	public static final String ATTRIBUTE_VLAN_FILTER_MATCH_TYPE = "vlanFilterMatchType";
	public static final String ATTRIBUTE_VLAN_FILTER_SOURCE_STRING = "vlanFilterSourceString";
	public static final String ATTRIBUTE_VLAN_FILTER_DESTINATION_STRING = "vlanFilterDestinationString";
	public static final String ATTRIBUTE_COUNTRY_FILTER_MATCH_TYPE = "countryFilterMatchType";
	public static final String ATTRIBUTE_COUNTRY_FILTER_SOURCE_STRING = "countryFilterSourceString";
	public static final String ATTRIBUTE_COUNTRY_FILTER_DESTINATION_STRING = "countryFilterDestinationString";
	public static final String ATTRIBUTE_USER_NAME_FILTER_MATCH_TYPE = "userNamesFilterMatchType";
	public static final String ATTRIBUTE_USER_NAME_FILTER_SOURCE_STRING = "userNamesFilterSourceString";
	public static final String ATTRIBUTE_USER_NAME_FILTER_DESTINATION_STRING = "userNamesFilterDestinationString";
    }
    /**
     * Declares exactly the same names and values as DisplayFilterEntry11 but does not extend it,
     * so editing one of the two leaves the other unchanged.
     */
    public static class DisplayFilterEntry12 {
	public static final String ELEMENT_ENTRY = "entry";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String VALUE_TYPE_SETTINGS = "settings";
	public static final String VALUE_TYPE_REFERENCE = "reference";
	public static final String ATTRIBUTE_UUID = "uuid";
	public static final String ATTRIBUTE_ACTION = "action";
	public static final String ATTRIBUTE_IP_VERSION_MATCH_TYPE = "ipVersionMatchType";
	public static final String ATTRIBUTE_COLOR_MAPPING_ID = "colorMappingId";
	public static final String ATTRIBUTE_FILTER_ON = "filterOn";
	public static final String ATTRIBUTE_IP_FILTER_ON = "ipFilterOn";
	public static final String ATTRIBUTE_IPV6_FILTER_ON = "ipv6FilterOn";
	public static final String ATTRIBUTE_PROTOCOL_APPLICATION_FILTER = "protocolApplicationFilter";
	public static final String ATTRIBUTE_IP_FILTER_MATCH_TYPE = "ipFilterMatchType";
	public static final String ATTRIBUTE_IP_FILTER_SOURCE_STRING = "ipFilterSourceString";
	public static final String ATTRIBUTE_IP_FILTER_DESTINATION_STRING = "ipFilterDestinationString";
	public static final String ATTRIBUTE_IPV6_FILTER_SOURCE_STRING = "ipv6FilterSourceString";
	public static final String ATTRIBUTE_IPV6_FILTER_DESTINATION_STRING = "ipv6FilterDestinationString";
	public static final String ATTRIBUTE_DSCP_FILTER = "dscpFilter";
	public static final String ATTRIBUTE_FLOW_SIZE_TYPE = "flowSizeType";
	public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MIN = "flowSizeRateFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_RATE_FILTER_MAX = "flowSizeRateFilterMax";
	public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MIN = "flowSizeBytesFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_BYTES_FILTER_MAX = "flowSizeBytesFilterMax";
	public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MIN = "flowSizePacketsFilterMin";
	public static final String ATTRIBUTE_FLOW_SIZE_PACKETS_FILTER_MAX = "flowSizePacketsFilterMax";
	public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE = "interfaceFilterDeviceSerial";
	public static final String ATTRIBUTE_INTERFACE_FILTER_INTERFACE_NAME = "interfaceFilterInterfaceName";
	public static final String ATTRIBUTE_INTERFACE_FILTER_DIRECTION = "interfaceFilterDirection";
	public static final String ATTRIBUTE_TCP_FLAGS_FILTER_MATCH_TYPE = "tcpFlagsFilterMatchType";
	public static final String ATTRIBUTE_TCP_FLAGS_FILTER_VALUE = "tcpFlagsFilterValue";
	public static final String ATTRIBUTE_ASN_FILTER_MATCH_TYPE = "asnFilterMatchType";
	public static final String ATTRIBUTE_ASN_FILTER_SOURCE_STRING = "asnFilterSourceString";
	public static final String ATTRIBUTE_ASN_FILTER_DESTINATION_STRING = "asnFilterDestinationString";
	public static final String ATTRIBUTE_NEXT_HOP_FILTER_STRING = "nextHopFilterString";
	public static final String ATTRIBUTE_NEXT_HOP_IPV6_FILTER_STRING = "nextHopIpv6FilterString";
	public static final String ATTRIBUTE_IPV6_FLOW_LABEL_FILTER_STRING = "ipv6FlowLabelFilterString";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_MATCH_TYPE = "macAddressFilterMatchType";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_SOURCE_STRING = "macAddressFilterSourceString";
	public static final String ATTRIBUTE_MAC_ADDRESS_FILTER_DESTINATION_STRING = "macAddressFilterDestinationString";
	public static final String ATTRIBUTE_VLAN_FILTER_MATCH_TYPE = "vlanFilterMatchType";
	public static final String ATTRIBUTE_VLAN_FILTER_SOURCE_STRING = "vlanFilterSourceString";
	public static final String ATTRIBUTE_VLAN_FILTER_DESTINATION_STRING = "vlanFilterDestinationString";
	public static final String ATTRIBUTE_COUNTRY_FILTER_MATCH_TYPE = "countryFilterMatchType";
	public static final String ATTRIBUTE_COUNTRY_FILTER_SOURCE_STRING = "countryFilterSourceString";
	public static final String ATTRIBUTE_COUNTRY_FILTER_DESTINATION_STRING = "countryFilterDestinationString";
	public static final String ATTRIBUTE_USER_NAME_FILTER_MATCH_TYPE = "userNamesFilterMatchType";
	public static final String ATTRIBUTE_USER_NAME_FILTER_SOURCE_STRING = "userNamesFilterSourceString";
	public static final String ATTRIBUTE_USER_NAME_FILTER_DESTINATION_STRING = "userNamesFilterDestinationString";
    }

    /**
     * The ProtocolApplications holders differ only in version string, each naming a "definition"
     * child element, and none extends another.
     */
    @Deprecated
    public static class ProtocolApplications02 {
	public static final String VALUE_FILE_FORMAT_VERSION = "0.2";
	public static final String ELEMENT_DEFINITION = "definition";
    }
    @Deprecated
    public static class ProtocolApplications03 {
	public static final String VALUE_FILE_FORMAT_VERSION = "0.3";
	public static final String ELEMENT_DEFINITION = "definition";
    }
    @Deprecated
    public static class ProtocolApplications1 {
	public static final String VALUE_FILE_FORMAT_VERSION = "1.0";
	public static final String ELEMENT_DEFINITION = "definition";
    }
    @Deprecated
    public static class ProtocolApplications11 {
	public static final String VALUE_FILE_FORMAT_VERSION = "1.1";
	public static final String ELEMENT_DEFINITION = "definition";
    }
    public static class ProtocolApplications12 {
	public static final String VALUE_FILE_FORMAT_VERSION = "1.2";
	public static final String ELEMENT_DEFINITION = "definition";
    }

    /**
     * The Definition and DefinitionEntry chains run from 02 to 12 by plain inheritance with no
     * added or hidden names, so Definition12.ELEMENT_ENTRY is the "entry" declared in
     * Definition02.
     */
    @Deprecated
    public static class Definition02 {
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_UUID = "uuid";
	public static final String ATTRIBUTE_EDITABLE = "editable";
	public static final String ELEMENT_ENTRY = "entry";
    }
    @Deprecated
    public static class Definition03 extends Definition02 {
    }
    @Deprecated
    public static class Definition1 extends Definition03 {
    }
    @Deprecated
    public static class Definition11 extends Definition1 {
    }
    public static class Definition12 extends Definition11 {
    }

    /**
     * The type attribute takes "ports" or "reference". ATTRIBUTE_PROTOCOL's value is "l4Protocol",
     * not "protocol", so code matching attributes by text must use the value.
     */
    @Deprecated
    public static class DefinitionEntry02 {
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String VALUE_TYPE_PORTS = "ports";
	public static final String VALUE_TYPE_REFERENCE = "reference";
	public static final String ATTRIBUTE_UUID = "uuid";;
	public static final String ATTRIBUTE_PROTOCOL = "l4Protocol";
	public static final String ATTRIBUTE_PORT_MATCHING = "portMatching";
	public static final String ATTRIBUTE_SOURCE_STRING = "sourceString";
	public static final String ATTRIBUTE_DESTINATION_STRING = "destinationString";
    }
    @Deprecated
    public static class DefinitionEntry03 extends DefinitionEntry02 {
    }
    @Deprecated
    public static class DefinitionEntry1 extends DefinitionEntry03 {
    }
    @Deprecated
    public static class DefinitionEntry11 extends DefinitionEntry1 {
    }
    public static class DefinitionEntry12 extends DefinitionEntry11 {
    }

    // Reader that does not resolve external entities or load external DTDs
    private static SAXReader createReader() {
        // A new reader on each call means readXmlFile and readXmlResource never share parser state
        // or feature settings between calls.
        final SAXReader reader = new SAXReader();
        // The three features are set in order inside one try, so if the parser rejects the first,
        // the other two are never attempted and keep the parser's defaults.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException se) {
            // A rejected feature only logs a warning; the reader is still returned and used, so
            // reading goes on without that setting instead of failing.
            LOGGER.warn("Unable to disable external entities on the XML reader.", se);
        }
        return reader;
    }
    
    /**
     * Parses folder/fileName, preferring a sibling "-recovery" file, and returns the Document or
     * null. For folder /cfg and fileName NetFlowViewSettings.xml it checks
     * /cfg/NetFlowViewSettings.xml-recovery first, then /cfg/NetFlowViewSettings.xml; if neither
     * exists it returns null with nothing logged beyond the debug line.
     */
    public static Document readXmlFile(File folder, String fileName) {
        // Both arguments pass through ValidationUtils before any File is built or any disk access
        // happens.
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkEmptyString(fileName);
        LOGGER.debug("Attempting to read NetFlow configuration file '{}{}{}'", folder, File.separator, fileName);
        
        // result stays null unless a read succeeds, which is the only sign to the caller that no
        // file was found or parsing failed.
        Document result = null;
        // Declared outside the try so the catch block can still name the file that failed.
        File file = null;
        final SAXReader reader = createReader();
        try {
            final File recoveryFile = new File(folder, fileName + NetflowXml.RECOVERY_FILENAME_APPEND);
            final File configFile = new File(folder, fileName);
            // The recovery file takes precedence over the regular one when it exists
            if (recoveryFile.exists()) {
                // file is assigned before reader.read, so when read throws, the catch below
                // already knows which path was being parsed.
                file = recoveryFile;
                result = reader.read(file);
            } else if (configFile.exists()) {
                file = configFile;
                result = reader.read(file);
            }
        } catch (DocumentException de) {
            // Only reader.read throws DocumentException here, and file is set just before each
            // read, so getAbsolutePath never sees null. The error is logged and swallowed, and a
            // recovery file that fails to parse is not followed by an attempt on the regular file.
            LOGGER.error("Unable to read NetFlow display settings file\"" + file.getAbsolutePath() + "\".", de);
        }
        return result;
    }
    
    /**
     * A name without a leading "/" is resolved relative to this class's package,
     * com/melritix/lanet/commons/core/netflow/persistence.
     */
    public static Document readXmlResource(String resource) {
        // A resource that passes this check is given to Class.getResourceAsStream, which looks it
        // up through this class's class loader.
        ValidationUtils.checkNull(resource);
        
        Document result = null;
        final SAXReader reader = createReader();
        // try-with-resources closes the stream after parsing, whether read returns or throws.
        try (final InputStream in = NetflowXml.class.getResourceAsStream(resource)) {
            result = reader.read(in);
        } catch (DocumentException | IOException e) {
            LOGGER.error("Unable to read NetFlow display settings from resource \"" + resource + "\".", e);
        }
        return result;
    }
    
    /**
     * Writes only folder/fileName; the "-recovery" name that readXmlFile checks first is neither
     * written nor removed here.
     */
    public static void saveXmlFile(File folder, String fileName, Document document) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkEmptyString(fileName);
        ValidationUtils.checkNull(document);
        
        // Unlike the debug line in readXmlFile, this logs the bare file name without its folder.
        LOGGER.debug("Attempting to save NetFlow configuration file '{}'", fileName);
        
        final File configFile = new File(folder, fileName);
        // The write is delegated to XMLHelper.atomicWrite, and this method has no catch, so
        // anything that call throws reaches the caller unchanged.
        XMLHelper.atomicWrite(configFile, document);
    }
    
}
