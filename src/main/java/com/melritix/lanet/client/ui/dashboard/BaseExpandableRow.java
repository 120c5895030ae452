/*
 * A row of the dashboard tree table that holds a name, its child rows, its tags and its site IP
 * ranges. setTags sorts a tag set into one field per tag type, and getTag reads those fields back.
 * Site and site IP ranges come from the parent group row when that row has a site tag, and from
 * this row's own fields otherwise. For the name column getValueAt returns the row itself, so the
 * renderer can draw its icon, name and tooltip.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.Expandable;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class BaseExpandableRow extends AbstractExpandableRow implements Comparable {

    /**
     * Column indices for getValueAt; this class answers only NAME and returns null for the rest.
     */
    public static final int NAME = 0;
    public static final int IP_ADDRESS = 1;
    public static final int NODE = 2;
    public static final int LABEL = 3;
    public static final int INPUT_CAPACITY = 4;
    public static final int OUTPUT_CAPACITY = 5;
    public static final int WAN_TYPE = 6;
    public static final int SERVICE_PROVIDER = 7;
    public static final int SITE = 8;
    public static final int SITE_IP = 9;
    public static final int TAGS = 10;
    public static final int DESCRIPTION = 11;
    public static final int POLLING = 12;
    public static final int CPU = 13;
    public static final int MEMORY = 14;
    public static final int INTERFACE_DROP = 15;
    public static final int CLASS_DROP = 16;
    public static final int DATE_CHANGED = 17;
    /**
     * Collator-backed comparator that compareTo uses to order rows whose names are not "Home".
     */
    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
    /**
     * Loaded once and shared; getIcon returns it for rows of this class.
     */
    private static final Icon HOME_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/home.png");
    private String name;
    /**
     * Replaced wholesale by setChildren; it must not be null, because hasChildren calls size on
     * it.
     */
    private List children = new ArrayList();
    /**
     * WAN and XCON tags are not kept as tag objects; they only set this enum, and getTag rebuilds
     * the shared tag instance from it.
     */
    protected WanType wanType = WanType.NONE;
    private EntityTag spNameTag = null;
    private EntityTag siteTag = null;
    private EntityTag labelTag = null;
    private EntityTag inputCapacityTag = null;
    private EntityTag outputCapacityTag = null;
    /**
     * Holds only STR-type tags; setTags clears and refills it, and getStringTags hands out this
     * same set.
     */
    private Set<EntityTag> stringTags = new HashSet<>();
    /**
     * Used only when the parent group has no site tag; see getSiteIpRanges.
     */
    private Set<IpAddressRange> siteIpRanges = new HashSet<>();


    public BaseExpandableRow(String name) {
        this.name = name;
    }


    @Override
    public List getChildren() {
        return this.children;
    }


    public void setChildren(List list) {
        children = list;
    }


    @Override
    public boolean hasChildren() {
        return children.size() > 0;
    }


    @Override
    public int compareTo(Object o) {
        // A row named "Home", in any case, compares as greater than any row not named "Home", so it
        // sorts after every other row in ascending order. A null argument, or one that is not a row,
        // also gives 1.
        if (name.equalsIgnoreCase("Home")) {
            // Home against Home gives 0; Home against anything else gives 1.
            return o instanceof BaseExpandableRow && "Home".equalsIgnoreCase(((BaseExpandableRow) o).getName()) ? 0 : 1;
        }
        if (o != null && o instanceof BaseExpandableRow) {
            BaseExpandableRow baseRow = (BaseExpandableRow) o;
            if ("Home".equalsIgnoreCase(baseRow.getName())) {
                return -1;
            }
            // Neither name is Home, so the collator order of the two names decides.
            return PRIMARY_COLLATOR.compare(getName(), baseRow.getName());
        }
        return 1;
    }


    @Override
    public Object getValueAt(int columnIndex) {
        //We only care about the name column
        switch (columnIndex) {
            case NAME:
                // The row itself is returned rather than its name string, so
                // BaseExpandableRowRenderer can read the icon, name, address and description from
                // it.
                return this;
        }
        return null;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public Icon getIcon() {
        return HOME_ICON;
    }


    public String getDescription() {
        return "Home";
    }


    public Ipv4Address getAddress() {
        return null;
    }


    public Set<EntityTag> getStringTags() {
        return stringTags;
    }


    /**
     * The parent group's site tag wins over this row's own: a row tagged site A under a group
     * tagged site B returns B. Without a group parent, or when the group has no site tag, siteTag
     * is returned, which may be null.
     */
    public EntityTag getSite() {
        Expandable parent = getParent();
        if (parent instanceof GroupExpandableRow) {
            EntityTag site = ((GroupExpandableRow) parent).getTag(EntityTag.EntityTagType.SITE);
            if (site != null) {
                return site;
            }
        }
        return siteTag;
    }


    /**
     * Uses the same precedence as getSite. Whenever the parent group has a site tag, the group's
     * ranges are returned, even if that set is empty, and this row's own ranges are ignored.
     */
    public Set<IpAddressRange> getSiteIpRanges() {
        Expandable parent = getParent();
        if (parent instanceof GroupExpandableRow) {
            EntityTag site = ((GroupExpandableRow) parent).getTag(EntityTag.EntityTagType.SITE);
            if (site != null) {
                Set<IpAddressRange> parentSiteIpRanges = ((GroupExpandableRow) parent).getSiteIpRanges();
                return parentSiteIpRanges;
            }
        }
        return siteIpRanges;
    }


    public EntityTag getTag(EntityTag.EntityTagType type) {
        switch (type) {
            case WAN:
                // A WAN tag exists only when wanType is STANDARD; XCON maps the same way on the
                // next case.
                return wanType == WanType.STANDARD ? EntityTag.getWanInstance() : null;
            case XCON:
                return wanType == WanType.XCON ? EntityTag.getXConInstance() : null;
            case SERVICE_PROVIDER:
                return spNameTag;
            case SITE:
                // SITE goes through getSite, so a parent group's site overrides this row's own.
                return getSite();
            case LABEL:
                return labelTag;
            case INPUT_CAPACITY:
                return inputCapacityTag;
            case OUTPUT_CAPACITY:
                return outputCapacityTag;
        }
        // STR and any other type give null here; string tags are read through getStringTags
        // instead.
        return null;
    }


    public void setTags(Set<EntityTag> tags) {
        // Every field is reset before the scan, so a type missing from the new set ends up
        // cleared. When the set holds both WAN and XCON, or two tags of one single-valued type,
        // the one met last in iteration order is kept.
        wanType = WanType.NONE;
        spNameTag = null;
        siteTag = null;
        labelTag = null;
        inputCapacityTag = null;
        outputCapacityTag = null;
        stringTags.clear();
        for (EntityTag tag : tags) {
            EntityTag.EntityTagType type = tag.getType();
            switch (type) {
                case WAN:
                    wanType = WanType.STANDARD;
                    break;
                case XCON:
                    wanType = WanType.XCON;
                    break;
                case SERVICE_PROVIDER:
                    spNameTag = tag;
                    break;
                case SITE:
                    siteTag = tag;
                    break;
                case LABEL:
                    labelTag = tag;
                    break;
                case INPUT_CAPACITY:
                    inputCapacityTag = tag;
                    break;
                case OUTPUT_CAPACITY:
                    outputCapacityTag = tag;
                    break;
                case STR: {
                    stringTags.add(tag);
                }
                break;
            }
        }
    }


    public void setSiteIpMapping(final Set<IpAddressRange> siteIpRanges) {
        // Copies the ranges into this row's own set, so later changes to the caller's set do not
        // reach the row.
        this.siteIpRanges.clear();
        this.siteIpRanges.addAll(siteIpRanges);
    }


    protected String getStringRepresentation(Set<EntityTag> tags) {
        if (tags == null) {
            return "";
        }
        // Sorting gives the same text for the same tags whatever the hash order. Display names are
        // joined with bare commas, and an empty set gives "".
        return tags.stream().sorted().map(EntityTag::getDisplayName).collect(Collectors.joining(","));
    }


    protected String getStringRepresentationForIp(final Set<IpAddressRange> ipAddressRanges) {
        if (ipAddressRanges == null) {
            return "";
        }
        // Same as above for IP ranges: sorted, formatted, and joined with commas.
        return ipAddressRanges.stream().sorted().map(IpAddressRange::format).collect(Collectors.joining(","));
    }
}
