/*
 * Holds one NetFlow display filter: a set of active FilterBy criteria plus the values each
 * criterion uses. These values are a DSCP list, an application port, an IP address string, a
 * layer-4 protocol with an optional port, kilobit-per-second and kilobyte ranges, and an
 * interface. saveSettings writes every value as attributes of a new "filterNetflow" XML element,
 * and restoreSettings reads them back by attribute name, so the two must keep the same attribute
 * names. validate, getDescription and equalsActiveFilters consult only the criteria present in
 * filterBySet, while equals compares the stored values of every criterion. The range criteria keep
 * both text and int forms, and only validate moves the text into the ints.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.core.netflow.persistence.XMLHelper;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Every field is mutable, and the getters hand out the live collections and InterfaceFilter, so
 * callers that change them change this filter.
 */
@Deprecated
public class FilterSettings {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Pattern WILDCARD_NUMBER_SEARCH_PATTERN = Pattern.compile("[*|.]");
    private static final Pattern OCTET_SEARCH_PATTERN = Pattern.compile("[.]");

    /**
     * Chooses how getDescription renders the filter: by criteria when true, by filterName when
     * false.
     */
    private boolean editable = true;
    /**
     * Criteria currently applied. HashSet order is unspecified, so the order of the parts in
     * getDescription and in the saved "type" attribute can vary.
     */
    private Set<FilterBy> filterBySet = new HashSet<>();
    /**
     * The default constructor seeds this with the first Dscp value. The copy constructor leaves it
     * empty when given null.
     */
    private List<Dscp> dscpList = new ArrayList<>();
    private String applicationProtocolString = "";
    private String portListString = "";
    /**
     * Stays null until setPortProtocol is called with a value. That setter also fills
     * applicationProtocolString and portListString from it.
     */
    private Protocol portProtocol = null;
    private String ipadString = "";
    /**
     * Defaults to TCP, so an L4PROTOCOL filter without an explicit protocol matches TCP.
     */
    private IpProtocol ipv4Protocol = new IpProtocol(StandardIpProtocol.TCP.getValue());
    private String ipv4portString = "";
    private String ipv4portListString = "";
    private Protocol ipv4portProtocol = null;
    /**
     * When true, an L4PROTOCOL filter also carries ipv4portListString as a port. getDescription
     * and validate both check this flag.
     */
    private boolean ipv4Port = false;
    private InterfaceFilter interfaceFilter = new InterfaceFilter();
    /**
     * A caller-managed flag that none of this class's logic reads. The copy constructor does not
     * copy it.
     */
    private boolean initialized = false;
    private String filterName = "";
    /**
     * Each range is kept as an int and as text. The text is what validate parses into the int, and
     * the ints are what getDescription, saveSettings and the comparisons use.
     */
    private int kbpsMin = 0;
    private String kbpsMinString = "0";
    private int kbpsMax = MAX_KB;
    private String kbpsMaxString = String.valueOf(MAX_KB);
    private int kbMin = 0;
    private String kbMinString = "0";
    private int kbMax = MAX_KB;
    private String kbMaxString = String.valueOf(MAX_KB);
    /**
     * Default upper bound for both ranges. validate also uses it as the fallback when a maximum's
     * text is not an integer.
     */
    public static final int MAX_KB = 2147483;


    /**
     * A new filter is editable, has no active criteria, and holds one DSCP entry.
     */
    public FilterSettings() {
        dscpList.add(Dscp.values().get(0));
        setEditable(true);
    }

    /**
     * Builds a separate copy of fs: new collections, new String and Protocol instances, and a
     * copied InterfaceFilter. Null source fields keep this object's defaults. The kbps/kb text
     * fields are not copied and stay "0" and MAX_KB, so running validate on the copy with a range
     * criterion active resets that range from those defaults. Passing null yields defaults with an
     * empty DSCP list.
     */
    public FilterSettings(FilterSettings fs) {
        if (fs != null) {
            // A fresh set, so adding or removing criteria on the copy does not touch fs.
            filterBySet = new HashSet<>();

            for (FilterBy fb : fs.getFilterBySet()) {
                filterBySet.add(fb);
            }

            editable = fs.isEditable();

            // Appends into this object's own list, which starts empty here because the default
            // constructor's seeding does not run.
            for (Dscp dscp : fs.getDscpList()) {
                dscpList.add(dscp);
            }

            if (fs.getApplicationProtocolString() != null) {
                applicationProtocolString = new String(fs.getApplicationProtocolString());
            }
            if (fs.getPortListString() != null) {
                portListString = new String(fs.getPortListString());
            }
            if (fs.getPortProtocol() != null) {
                // A new Protocol is built from the source's application and protocol fields rather
                // than sharing the instance.
                portProtocol = new Protocol(fs.getPortProtocol().application, fs.getPortProtocol().protocol);
            }
            if (fs.getIpadString() != null) {
                ipadString = new String(fs.getIpadString());
            }
            if (fs.getIpv4Protocol() != null) {
                ipv4Protocol = new IpProtocol(fs.getIpv4Protocol());
            }
            if (fs.getIpv4portString() != null) {
                ipv4portString = new String(fs.getIpv4portString());
            }
            if (fs.getIpv4portListString() != null) {
                ipv4portListString = new String(fs.getIpv4portListString());
            }
            if (fs.getIpv4portProtocol() != null) {
                ipv4portProtocol = new Protocol(fs.getIpv4portProtocol().application, fs.getIpv4portProtocol().protocol);
            }

            ipv4Port = fs.isIpv4Port();
            if (fs.getFilterName() != null) {
                filterName = new String(fs.getFilterName());
            }

            kbpsMin = fs.getKbpsMin();
            kbpsMax = fs.getKbpsMax();
            kbMin = fs.getKbMin();
            kbMax = fs.getKbMax();

            // Unlike the other fields this has no null check, so fs must hold an interface filter.
            interfaceFilter = new InterfaceFilter(fs.getInterfaceFilter());
        }

    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 41 starting at 7. Null references add 0 and booleans
        // add 1 or 0.
        int hash = 7;
        hash = 41 * hash + (this.editable ? 1 : 0);
        hash = 41 * hash + (this.filterBySet != null ? this.filterBySet.hashCode() : 0);
        hash = 41 * hash + (this.dscpList != null ? this.dscpList.hashCode() : 0);
        hash = 41 * hash + (this.portListString != null ? this.portListString.hashCode() : 0);
        hash = 41 * hash + (this.portProtocol != null ? this.portProtocol.hashCode() : 0);
        hash = 41 * hash + (this.ipadString != null ? this.ipadString.hashCode() : 0);
        hash = 41 * hash + (this.ipv4Protocol != null ? this.ipv4Protocol.hashCode() : 0);
        hash = 41 * hash + (this.ipv4portString != null ? this.ipv4portString.hashCode() : 0);
        hash = 41 * hash + (this.ipv4portListString != null ? this.ipv4portListString.hashCode() : 0);
        hash = 41 * hash + (this.ipv4portProtocol != null ? this.ipv4portProtocol.hashCode() : 0);
        hash = 41 * hash + (this.ipv4Port ? 1 : 0);
        hash = 41 * hash + (this.interfaceFilter != null ? this.interfaceFilter.hashCode() : 0);
        hash = 41 * hash + (this.initialized ? 1 : 0);
        hash = 41 * hash + (this.filterName != null ? this.filterName.hashCode() : 0);
        hash = 41 * hash + this.kbpsMin;
        hash = 41 * hash + (this.kbpsMinString != null ? this.kbpsMinString.hashCode() : 0);
        hash = 41 * hash + this.kbpsMax;
        hash = 41 * hash + (this.kbpsMaxString != null ? this.kbpsMaxString.hashCode() : 0);
        hash = 41 * hash + this.kbMin;
        hash = 41 * hash + (this.kbMinString != null ? this.kbMinString.hashCode() : 0);
        hash = 41 * hash + this.kbMax;
        hash = 41 * hash + (this.kbMaxString != null ? this.kbMaxString.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the typed overload, so any FilterSettings argument gets the full field
        // comparison.
        if (o instanceof FilterSettings) {
            return this.equals((FilterSettings) o);
        }
        return false;
    }

    /**
     * Compares the stored value of every criterion, active or not. For example, two DSCP-only
     * filters with different ipadString values are unequal here. applicationProtocolString,
     * initialized and the text range fields take no part. fs must be non-null because its set is
     * read directly.
     */
    public boolean equals(FilterSettings fs) {
        return filterBySet.equals(fs.filterBySet)
                && editable == fs.isEditable()
                && dscpList.equals(fs.getDscpList())
                && portListString.equals(fs.getPortListString())
                && portProtocol == fs.getPortProtocol()
                && ipadString.equals(fs.getIpadString())
                && ipv4Protocol.equals(fs.getIpv4Protocol())
                && ipv4portString.equals(fs.getIpv4portString())
                && ipv4portListString.equals(fs.getIpv4portListString())
                && ipv4portProtocol == fs.getIpv4portProtocol()
                && ipv4Port == fs.isIpv4Port()
                && filterName.equals(fs.getFilterName())
                && kbpsMin == fs.getKbpsMin()
                && kbpsMax == fs.getKbpsMax()
                && kbMin == fs.getKbMin()
                && kbMax == fs.getKbMax()
                && interfaceFilter.equals(fs.getInterfaceFilter());
    }

    /**
     * Two filters match when they have the same criteria and the same name, and then only the
     * values behind those criteria are compared. For example, two DSCP-only filters named "A" with
     * equal DSCP lists but different IP strings match. fs must be non-null.
     */
    public boolean equalsActiveFilters(FilterSettings fs) {
        if (filterBySet.equals(fs.filterBySet)
                && getFilterName().equals(fs.getFilterName())) {

            boolean matches = true;
            Iterator<FilterBy> it = filterBySet.iterator();
            // matches is part of the loop condition, so the walk stops at the first criterion that
            // differs.
            while (it.hasNext() && matches) {
                FilterBy filterBy = it.next();
                switch (filterBy) {
                    case DSCP:
                        matches = dscpList.equals(fs.getDscpList());
                        break;
                    case PORT:
                        matches = applicationProtocolString.equals(fs.getApplicationProtocolString())
                                && portListString.equals(fs.getPortListString())
                                && portProtocol == fs.getPortProtocol();
                        break;
                    case IPADDRESS:
                        matches = ipadString.equals(fs.getIpadString());
                        break;
                    case L4PROTOCOL:
                        matches = ipv4Protocol.equals(fs.getIpv4Protocol())
                                && ipv4portString.equals(fs.getIpv4portString())
                                && ipv4portListString.equals(fs.getIpv4portListString())
                                && ipv4portProtocol == fs.getIpv4portProtocol()
                                && ipv4Port == fs.isIpv4Port();
                        break;
                    case BITRATERANGE:
                        matches = (kbpsMin == fs.getKbpsMin() && kbpsMax == fs.getKbpsMax());
                        break;
                    case BYTERANGE:
                        matches = (kbMin == fs.getKbMin() && kbMax == fs.getKbMax());
                        break;
                    case INTERFACE:
                        matches = interfaceFilter.equals(fs.getInterfaceFilter());
                        break;
                }
            }
            return matches;
        }
        return false;

    }


    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean filteringEnabled) {
        this.editable = filteringEnabled;
    }

    /**
     * Builds "label=value" parts joined by commas, using each criterion's toString as the label.
     * For BITRATERANGE with the defaults the part reads "=0-2147483 Kbps" after the label. An
     * empty criteria set gives "unfiltered", and a non-editable filter returns just its name.
     */
    public String getDescription() {
        String description = "";
        if (editable) {
            for (FilterBy filterBy : filterBySet) {
                // A comma goes in only between parts, so there is none before the first part or
                // after the last.
                if (!description.isEmpty()) {
                    description += ",";
                }
                description = description + filterBy.toString() + "=";
                switch (filterBy) {
                    case DSCP:
                        description += getDscpListString();
                        break;
                    case PORT:
                        // An empty port list still leaves the label and "=" with nothing after
                        // them. The same holds for an empty IP string below.
                        if (getPortListString().length() > 0) {
                            description += getPortListString();
                        }
                        break;
                    case IPADDRESS:
                        if (getIpadString().length() > 0) {
                            description += getIpadString();
                        }
                        break;
                    case L4PROTOCOL:
                        description += getIpv4Protocol().getDisplayName();
                        // The port part is added only when ipv4Port is set and the list is
                        // non-empty, giving for example the protocol name followed by " AND
                        // Port=80".
                        if (isIpv4Port() && getIpv4portListString().length() > 0) {
                            description += " AND Port=" + getIpv4portListString();
                        }
                        break;
                    case BITRATERANGE:
                        description += getKbpsMin() + "-" + getKbpsMax() + " Kbps";
                        break;
                    case BYTERANGE:
                        description += getKbMin() + "-" + getKbMax() + " KB";
                        break;
                    case INTERFACE:
                        description += interfaceFilter.getDescription();
                        break;
                }
            }
            if (description.isEmpty()) {
                description = "unfiltered";
            }
        } else {
            description = getFilterName();
        }

        return description;
    }

    public Set<FilterBy> getFilterBySet() {
        return filterBySet;
    }

    /**
     * Replaces all active criteria with this single one, unlike addFilterBy, which extends the
     * set.
     */
    public void setFilterBy(FilterBy filterBy) {
        this.filterBySet.clear();
        this.filterBySet.add(filterBy);
    }

    public void addFilterBy(FilterBy filterBy) {
        // Adding a criterion that is already present leaves the set unchanged.
        this.filterBySet.add(filterBy);
    }

    public void removeFilterBy(FilterBy filterBy) {
        this.filterBySet.remove(filterBy);
    }

    public boolean isIpv4Port() {
        return ipv4Port;
    }

    public void setIpv4Port(boolean usePort) {
        this.ipv4Port = usePort;
    }


    public String getApplicationProtocolString() {
        return applicationProtocolString;
    }

    /**
     * Only the setter is called: portProtocol is left as it was, so the two can disagree.
     */
    public void setApplicationProtocolString(String portString) {
        this.applicationProtocolString = portString;
    }

    public String getIpadString() {
        return ipadString;
    }

    public void setIpadString(String ipadString) {
        this.ipadString = ipadString;
    }

    public List<Dscp> getDscpList() {
        return dscpList;
    }

    public void setDscpList(List<Dscp> dscpList) {
        // Stores the caller's list itself, so later changes to that list show up in this filter.
        this.dscpList = dscpList;
    }

    /**
     * Joins the display names with bare commas, for example "a,b". An empty list gives "".
     * saveSettings stores this text, and getDscpListFromString reads it back.
     */
    public String getDscpListString() {
        String dscpString = "";
        for (Dscp dscp : dscpList) {
            if (!dscpString.isEmpty()) {
                dscpString += ",";
            }
            dscpString += dscp.getDisplayName();
        }
        return dscpString;
    }

    /**
     * Splits on commas and passes each piece to getDscp, keeping only pieces that resolve. For "12
     * x,abc,3" it keeps the entries at 12 and 3 and drops "abc". An empty string gives an empty
     * list, and a null string throws at the first indexOf.
     */
    public static List<Dscp> getDscpListFromString(String dscpString) {
        List<Dscp> list = new ArrayList<>();
        for (int k = dscpString.indexOf(","); k >= 0; k = dscpString.indexOf(",")) {
            String theDscp = dscpString.substring(0, k);
            Dscp dscp = getDscp(theDscp);
            if (dscp != null) {
                list.add(dscp);
            }
            // Drops the piece and its comma, so the next indexOf finds the following separator.
            dscpString = dscpString.substring(k + 1);
        }
        // Handles the text after the last comma, or the whole string when there was no comma.
        Dscp dscp = getDscp(dscpString);
        if (dscp != null) {
            list.add(dscp);
        }
        return list;
    }

    public String getIpv4portString() {
        return ipv4portString;
    }

    public void setIpv4portString(String ipv4portString) {
        this.ipv4portString = ipv4portString;
    }

    public IpProtocol getIpv4Protocol() {
        return ipv4Protocol;
    }

    public void setIpv4Protocol(IpProtocol ipv4Protocol) {
        this.ipv4Protocol = ipv4Protocol;
    }

    public Protocol getIpv4portProtocol() {
        return ipv4portProtocol;
    }

    /**
     * Besides storing the protocol, this overwrites ipv4portString and ipv4portListString from it.
     * Passing null clears only the protocol and leaves both strings as they were.
     */
    public void setIpv4portProtocol(Protocol ipv4portProtocol) {
        this.ipv4portProtocol = ipv4portProtocol;
        if (ipv4portProtocol != null) {
            setIpv4portString(ipv4portProtocol.toString());
            setIpv4portListString(ipv4portProtocol.ports.getShortString());
        }
    }

    public Protocol getPortProtocol() {
        return portProtocol;
    }

    /**
     * Like setIpv4portProtocol, this keeps applicationProtocolString and portListString in step
     * with a non-null protocol, and null leaves the strings unchanged.
     */
    public void setPortProtocol(Protocol portProtocol) {
        this.portProtocol = portProtocol;
        if (portProtocol != null) {
            setApplicationProtocolString(portProtocol.toString());
            setPortListString(portProtocol.ports.getShortString());
        }
    }

    public String getIpv4portListString() {
        return ipv4portListString;
    }

    public void setIpv4portListString(String ipv4portListString) {
        this.ipv4portListString = ipv4portListString;
    }

    public String getPortListString() {
        return portListString;
    }

    public void setPortListString(String portListString) {
        this.portListString = portListString;
    }

    /**
     * Expects "something,name" text. The part after the first comma is looked up as a protocol
     * name and compared with protocol, so for "x,TCP" the lookup uses "TCP". It returns false on
     * null input, on missing text before the comma, or on no comma at all.
     */
    public static boolean isProtocolStringMatch(IpProtocol protocol, String pair) {
        if (pair != null && protocol != null) {
            int index = pair.indexOf(",");
            if (index > 0) {
                String protocolString = pair.substring(index + 1);
                return protocol.equals(Protocol.getProtocolByName(protocolString));

            }

        }
        return false;
    }

    public Element saveSettings(Element root) {

        // Each call adds a new child under root, so saving twice into the same root gives two
        // filter elements.
        Element nfElement = root.addElement("filterNetflow");

        if (nfElement != null) {
            XMLHelper.addAttribute(nfElement, "name", getFilterName());
            XMLHelper.addAttribute(nfElement, "editable", isEditable());
            String filterBys = "";
            // Joins the criteria with name() rather than toString, so the "type" attribute holds
            // the enum names.
            for (FilterBy filterBy : filterBySet) {
                if (!filterBys.isEmpty()) {
                    filterBys = filterBys + ",";
                }
                filterBys = filterBys + filterBy.name();
            }
            XMLHelper.addAttribute(nfElement, "type", filterBys);
            XMLHelper.addAttribute(nfElement, "dscpFilter", getDscpListString());
            XMLHelper.addAttribute(nfElement, "portFilter", getApplicationProtocolString());
            XMLHelper.addAttribute(nfElement, "portList", getPortListString());
            XMLHelper.addAttribute(nfElement, "ipadFilter", getIpadString());
            // Stores the standard protocol's display name, which restoreSettings turns back into a
            // protocol through Protocol.getProtocolByName.
            XMLHelper.addAttribute(nfElement, "ipv4Filter", getIpv4Protocol().getStandardIpProtocol().getDisplayName());
            XMLHelper.addAttribute(nfElement, "ipv4Port", isIpv4Port());
            XMLHelper.addAttribute(nfElement, "ipv4PortFilter", getIpv4portString());
            XMLHelper.addAttribute(nfElement, "ipv4PortList", getIpv4portListString());
            XMLHelper.addAttribute(nfElement, "deviceName", getInterfaceFilter().getDeviceName());
            XMLHelper.addAttribute(nfElement, "deviceSerial", getInterfaceFilter().getDeviceSerial());
            XMLHelper.addAttribute(nfElement, "interfaceName", getInterfaceFilter().getInterfaceName());
            // Writes the enum name rather than the "Input"/"Output" toString, matching the
            // comparison in restoreSettings. The interface direction must be non-null here.
            XMLHelper.addAttribute(nfElement, "direction", getInterfaceFilter().getDirection().name());
            // The "byte" attributes carry the kilobyte range and the "bps" attributes carry the
            // kilobit-per-second range. restoreSettings maps them back the same way.
            XMLHelper.addAttribute(nfElement, "byteMin", getKbMin());
            XMLHelper.addAttribute(nfElement, "byteMax", getKbMax());
            XMLHelper.addAttribute(nfElement, "bpsMin", getKbpsMin());
            XMLHelper.addAttribute(nfElement, "bpsMax", getKbpsMax());
        }


        return nfElement;
    }

    /**
     * Reads attributes in document order and applies each recognised one. Unknown names are
     * ignored, and absent attributes leave the current values in place. A null element changes
     * nothing and returns null.
     */
    public Element restoreSettings(Element netflowfilterElement) {
        if (netflowfilterElement != null) {

            // The saved "type" list replaces the active criteria rather than adding to them. An
            // element with no "type" therefore ends up with none.
            filterBySet.clear();

            for (Object att : netflowfilterElement.attributes()) {
                Attribute attribute = (Attribute) att;
                if (attribute.getName().equals("name")) {
                    filterName = XMLHelper.getValueString(attribute);
                } else if (attribute.getName().equals("filteringEnabled")) {
                    // "filteringEnabled" forces the name "oldFilter" and editable=true. A later
                    // "name" or "editable" attribute in the same element overrides these.
                    filterName = "oldFilter";
                    setEditable(true);
                } else if (attribute.getName().equals("editable")) {
                    setEditable(XMLHelper.getValueBool(attribute));
                } else if (attribute.getName().equals("type")) {
                    String typeList = XMLHelper.getValueString(attribute);
                    // Walks the comma list the same way getDscpListFromString does. For
                    // "DSCP,PORT", DSCP is added in the loop and PORT after it.
                    for (int k = typeList.indexOf(","); k >= 0; k = typeList.indexOf(",")) {
                        String filterBy = typeList.substring(0, k);
                        addFilterBy(FilterBy.getEnumForName(filterBy));
                        typeList = typeList.substring(k + 1);
                    }
                    if (!typeList.isEmpty()) {
                        addFilterBy(FilterBy.getEnumForName(typeList));
                    }
                } else if (attribute.getName().equals("dscpFilter")) {
                    // setDscp(String) replaces the whole list, so a saved empty "dscpFilter"
                    // restores an empty list.
                    setDscp(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("portFilter")) {
                    setApplicationProtocolString(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("portList")) {
                    setPortListString(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("ipadFilter")) {
                    setIpadString(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("ipv4Filter")) {
                    setIpv4Protocol(Protocol.getProtocolByName(XMLHelper.getValueString(attribute)));
                } else if (attribute.getName().equals("ipv4Port")) {
                    setIpv4Port(XMLHelper.getValueBool(attribute));
                } else if (attribute.getName().equals("ipv4PortFilter")) {
                    setIpv4portString(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("ipv4PortList")) {
                    setIpv4portListString(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("deviceName")) {
                    getInterfaceFilter().setDeviceName(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("deviceSerial")) {
                    getInterfaceFilter().setDeviceSerial(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("interfaceName")) {
                    getInterfaceFilter().setInterfaceName(XMLHelper.getValueString(attribute));
                } else if (attribute.getName().equals("direction")) {
                    String sDirection = XMLHelper.getValueString(attribute);
                    // Any text other than "SOURCE" becomes DESTINATION, including an empty value.
                    getInterfaceFilter().setDirection(sDirection.equals(Direction.SOURCE.name()) ? Direction.SOURCE : Direction.DESTINATION);
                } else if (attribute.getName().equals("bpsMin")) {
                    // The rate bounds are taken as stored with no clamping. Only the ints change,
                    // and the text forms keep their earlier values.
                    kbpsMin = XMLHelper.getValueInt(attribute);
                } else if (attribute.getName().equals("bpsMax")) {
                    kbpsMax = XMLHelper.getValueInt(attribute);
                } else if (attribute.getName().equals("byteMin")) {
                    kbMin = XMLHelper.getValueInt(attribute);
                    // Negative minimums become 0 and maximums below 1 become 1, which is the same
                    // floor validate reports for user input.
                    if (kbMin < 0) {
                        kbMin = 0;
                    }
                } else if (attribute.getName().equals("byteMax")) {
                    kbMax = XMLHelper.getValueInt(attribute);
                    if (kbMax < 1) {
                        kbMax = 1;
                    }
                }
            }

        }
        return netflowfilterElement;
    }

    /**
     * Takes the text before the first space when that space is not at index 0, parses it as an int
     * and uses it as an index into Dscp.values(). For "46 abc" the index is 46. Text that is not
     * an integer, such as "" or "abc", gives null.
     */
    public static Dscp getDscp(String dscpString) {
        try {
            String theDscp = dscpString;
            int k = dscpString.indexOf(" ");
            if (k > 0) {
                theDscp = dscpString.substring(0, k);
            }
            int tos = Integer.parseInt(theDscp);
            try {
                Dscp dscp = Dscp.values().get(tos);
                return dscp;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Leaves the list holding only this entry, in the same list object.
     */
    public void setDscp(Dscp dscp) {
        dscpList.clear();
        dscpList.add(dscp);
    }

    /**
     * Swaps in a new list object, so any list obtained earlier from getDscpList no longer reflects
     * this filter.
     */
    public void setDscp(String dscpString) {
        dscpList = getDscpListFromString(dscpString);
    }

    public InterfaceFilter getInterfaceFilter() {
        return interfaceFilter;
    }

    public void setInterfaceFilter(InterfaceFilter interfaceFilter) {
        this.interfaceFilter = interfaceFilter;
    }

    /**
     * Returns one message per problem, and an empty list means the filter is usable. It checks
     * only active criteria and has side effects. IPADDRESS rewrites ipadString to the validator's
     * form, and each range criterion parses its text into the ints. Text that is not a number
     * silently becomes 0 for a minimum and MAX_KB for a maximum.
     */
    public ArrayList<String> validate() {
        ArrayList<String> errorMessages = new ArrayList<String>();

        for (FilterBy filterBy : getFilterBySet()) {
            switch (filterBy) {
                case DSCP:
                    if (getDscpList() == null) {
                        errorMessages.add("Invalid DSCP value.");
                    }
                    break;
                case PORT:
                    if (getPortListString().length() == 0) {
                        errorMessages.add("No port number specified.");
                    } else {
                        try {
                            // The port must parse as one integer, so "80" passes and "80,443" gets
                            // the invalid-number message.
                            Integer.parseInt(getPortListString());
                        } catch (NumberFormatException e) {
                            errorMessages.add("Invalid port number " + getPortListString() + " - must be an integer value.");
                        }
                    }

                    break;
                case IPADDRESS:
                    if (getIpadString().length() == 0) {
                        errorMessages.add("No IP address specified.");
                    } else {
                        try {
                            // The address text is replaced by the string the validator produces. A
                            // rejected address adds the exception's message instead.
                            final IpAddressFilterValidator ipFilterValidator = IpAddressFilterValidator.newInstance(ipadString);
                            this.setIpadString(ipFilterValidator.getIpString());
                        } catch (IllegalArgumentException iae) {
                            errorMessages.add(iae.getMessage());
                        }
                    }
                    break;
                case L4PROTOCOL:
                    if (getIpv4Protocol() == null) {
                        errorMessages.add("No layer 4 protocol specified.");
                    }
                    if (isIpv4Port()) {
                        // A null list skips the blank check, and parseInt(null) throws
                        // NumberFormatException, so the invalid-number message is added, showing
                        // "null".
                        if ((getIpv4portListString() != null) && (getIpv4portListString().length() == 0)) {
                            errorMessages.add("No layer 4 protocol port number specified.");
                        } else {
                            try {
                                Integer.parseInt(getIpv4portListString());
                            } catch (NumberFormatException e) {
                                errorMessages.add("Invalid layer 4 protocol port number " + getIpv4portListString() + " - must be an integer value.");
                            }
                        }
                    }
                    break;
                case BITRATERANGE:
                    // The empty checks run first. Parsing and comparing happen only when both
                    // bounds have text.
                    if (kbpsMinString.equals("")) {
                        errorMessages.add("No kilobit per second range minimum specified.");
                    }
                    if (kbpsMaxString.equals("")) {
                        errorMessages.add("No kilobit per second range maximum specified.");
                    }

                    if (!kbpsMinString.equals("") && !kbpsMaxString.equals("")) {

                        try {
                            kbpsMin = Integer.parseInt(kbpsMinString);
                        } catch (NumberFormatException nfe) {
                            kbpsMin = 0;
                        }

                        try {
                            kbpsMax = Integer.parseInt(kbpsMaxString);
                        } catch (NumberFormatException nfe) {
                            kbpsMax = MAX_KB;
                        }

                        // For example, minimum text "500" with maximum text "100" gives "Kilobit
                        // per second range minimum, 500, is greater than the maximum, 100."
                        if (kbpsMin > kbpsMax) {
                            errorMessages.add("Kilobit per second range minimum, " + kbpsMin + ", is greater than the maximum, " + kbpsMax + ".");
                        }
                    }
                    break;

                case BYTERANGE:
                    if (kbMinString.equals("")) {
                        errorMessages.add("No kilobyte range minimum specified.");
                    }
                    if (kbMaxString.equals("")) {
                        errorMessages.add("No kilobyte range maximum specified.");
                    }

                    if (!kbMinString.equals("") && !kbMaxString.equals("")) {

                        try {
                            kbMin = Integer.parseInt(kbMinString);
                        } catch (NumberFormatException nfe) {
                            kbMin = 0;
                        }
                        // This runs after parsing, so "-5" is stored into kbMin and then reported.
                        if (kbMin < 0) {
                            errorMessages.add("Kilobyte range minimum cannot be less than \"0\".");
                        }

                        try {
                            kbMax = Integer.parseInt(kbMaxString);
                        } catch (NumberFormatException nfe) {
                            kbMax = MAX_KB;
                        }

                        // The minimum-above-maximum message takes precedence. The check for a
                        // maximum below 1 runs only otherwise, so "0" and "0" give only the
                        // maximum message.
                        if (kbMin > kbMax) {
                            errorMessages.add("Kilobyte range minimum, " + kbMin + ", is greater than the maximum, " + kbMax + ".");
                        } else if (kbMax < 1) {
                            errorMessages.add("Kilobyte range maximum cannot be less than \"1\".");
                        }
                    }
                    break;
                case INTERFACE:
                    // deviceName is not checked. A filter needs a direction, a device serial and
                    // an interface name.
                    if (interfaceFilter.getDirection() == null) {
                        errorMessages.add("Interface direction not specified.");
                    }
                    if ((interfaceFilter.getDeviceSerial() == null) || (interfaceFilter.getDeviceSerial().length() == 0)) {
                        errorMessages.add("Invalid device - cannot be blank.");
                    }
                    if ((interfaceFilter.getInterfaceName() == null) || (interfaceFilter.getInterfaceName().length() == 0)) {
                        errorMessages.add("Invalid interface - cannot be blank.");
                    }
                    break;
            }
        }
        return errorMessages;
    }


    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public int getKbpsMax() {
        return kbpsMax;
    }

    public void setKbpsMax(int kbpsMax) {
        this.kbpsMax = kbpsMax;
    }

    public String getKbpsMaxString() {
        return kbpsMaxString;
    }

    public void setKbpsMaxString(String kbpsMaxString) {
        this.kbpsMaxString = kbpsMaxString;
    }

    public int getKbpsMin() {
        return kbpsMin;
    }

    public void setKbpsMin(int kbpsMin) {
        this.kbpsMin = kbpsMin;
    }

    public String getKbpsMinString() {
        return kbpsMinString;
    }

    public void setKbpsMinString(String kbpsMinString) {
        this.kbpsMinString = kbpsMinString;
    }

    public int getKbMax() {
        return kbMax;
    }

    public void setKbMax(int kbMax) {
        this.kbMax = kbMax;
    }

    public String getKbMaxString() {
        return kbMaxString;
    }

    public void setKbMaxString(String kbMaxString) {
        this.kbMaxString = kbMaxString;
    }

    public int getKbMin() {
        return kbMin;
    }

    public void setKbMin(int kbMin) {
        this.kbMin = kbMin;
    }

    public String getKbMinString() {
        return kbMinString;
    }

    public void setKbMinString(String kbMinString) {
        this.kbMinString = kbMinString;
    }

    /**
     * toString gives "Input" and "Output" for display. saveSettings and restoreSettings use
     * name(), so the XML holds "SOURCE" or "DESTINATION".
     */
    public enum Direction {
        SOURCE {
            @Override
            public String toString() {
                return "Input";
            }
        },
        DESTINATION {
            @Override
            public String toString() {
                return "Output";
            }
        }
    }
}
