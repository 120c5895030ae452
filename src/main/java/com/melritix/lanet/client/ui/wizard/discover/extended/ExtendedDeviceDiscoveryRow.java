/*
 * Shows one discovered device as a row of the discovery tree table, reading and writing each
 * column through the device model held in the inherited field k. The column index is turned into a
 * ColumnTitle, which picks the model property. Site, site IP ranges and data-center flag come from
 * the parent group row when that group has a non-empty site; otherwise they come from this row's
 * own fields. The setters for those three update both the local field and the model, and
 * isCellEditable locks the same columns whenever the group supplies them.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.grid.Expandable;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedDeviceDiscoveryRow extends ExtendedDiscoveryRow<ExtendedDeviceDiscoveryModel> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Row-local site values, used only when the parent is not a group row with a non-empty site;
     * ipRangesString and isDataCenter are reported only while site itself is non-empty.
     */
    private String site;
    private String ipRangesString = "";
    private boolean isDataCenter = false;

    public ExtendedDeviceDiscoveryRow(ExtendedDeviceDiscoveryModel deviceModel) {
        super(deviceModel);
    }

    /**
     * The range set is turned into display text once, here, and only that string is kept
     * afterwards.
     */
    public ExtendedDeviceDiscoveryRow(ExtendedDeviceDiscoveryModel deviceModel, String site, Set<IpAddressRange> ipRanges, boolean isDataCenter) {
        super(deviceModel);
        this.site = site;
        this.ipRangesString = AutoSemanticUtils.getIpRangesString(ipRanges);
        this.isDataCenter = isDataCenter;
    }

    /**
     * Editability starts from the column's device flag and is then narrowed when the parent is a
     * group row. Example: a group with an empty site and a row whose site is null leaves SITE_IP
     * and DATA_CENTER locked until a site is typed in. A group with site "A" locks SITE, SITE_IP
     * and DATA_CENTER, since those values are inherited from the group.
     */
    @Override
    public boolean isCellEditable(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        boolean editable = columnTitle == null ? false : columnTitle.isEditableForDevice();
        if (editable) {
            Expandable parent = this.getParent();
            if ((parent != null) && (parent instanceof ExtendedGroupRow)) {
                ExtendedGroupRow groupRow = (ExtendedGroupRow) parent;
                String site = groupRow.getSite();
                if ((site == null) || site.isEmpty()) {
                    if (ColumnTitle.SITE_IP.equals(columnTitle) || ColumnTitle.DATA_CENTER.equals(columnTitle)) {
                        editable = ((this.site != null) && !this.site.isEmpty());
                    }
                } else {
                    // Only reached while editable is already true, so every other column keeps its
                    // device flag.
                    editable = (!ColumnTitle.SITE.equals(columnTitle) && !ColumnTitle.SITE_IP.equals(columnTitle) && !ColumnTitle.DATA_CENTER.equals(columnTitle));
                }
            }
        }
        return editable;
    }

    /**
     * A non-empty group site overrides this row's own site, which may be null.
     */
    public String getSite() {
        Expandable parent = this.getParent();
        if ((parent != null) && (parent instanceof ExtendedGroupRow)) {
            ExtendedGroupRow groupRow = (ExtendedGroupRow) parent;
            String site = groupRow.getSite();
            if ((site != null) && (!site.isEmpty())) {
                return site;
            }
        }
        return this.site;
    }

    /**
     * Same precedence as getSite: the group's ranges win when the group has a site; otherwise the
     * row's ranges count only while the row has its own site.
     */
    public String getSiteIpRanges() {
        Expandable parent = this.getParent();
        if ((parent != null) && (parent instanceof ExtendedGroupRow)) {
            ExtendedGroupRow groupRow = (ExtendedGroupRow) parent;
            String site = groupRow.getSite();
            if ((site != null) && (!site.isEmpty())) {
                return groupRow.getSiteIpRanges();
            }
        }
        // The local variable site is out of scope here, so this tests the field this.site; with no
        // own site the result is "" even if ipRangesString holds text.
        if ((site != null) && (!site.isEmpty())) {
            return ipRangesString;
        } else {
            return "";
        }
    }

    public boolean getIsDataCenter() {
        Expandable parent = this.getParent();
        if ((parent != null) && (parent instanceof ExtendedGroupRow)) {
            ExtendedGroupRow groupRow = (ExtendedGroupRow) parent;
            String site = groupRow.getSite();
            if ((site != null) && (!site.isEmpty())) {
                return groupRow.getIsDataCenter();
            }
        }
        // As with the IP ranges, the row's own flag is reported only while the field this.site is
        // non-empty, so an orphaned true flag reads as false.
        if ((site != null) && (!site.isEmpty())) {
            return isDataCenter;
        } else {
            return false;
        }
    }

    public void setGroup(String group) {
        this.k.setGroup(group);
    }

    /**
     * Writing both the local field and the model keeps getSite and the stored model in step.
     */
    public void setSite(String site) {
        this.site = site;
        this.k.setSite(site);
    }

    public void setSiteIpRanges(String ipRanges) {
        this.ipRangesString = ipRanges;
        this.k.setSiteIpRanges(ipRanges);
    }

    public void setIsDataCenter(boolean isDataCenter) {
        this.isDataCenter = isDataCenter;
        this.k.setDataCenterSite(isDataCenter);
    }

    public void setTags(String tags) {
        this.k.setStringTags(tags);
    }

    public void setPoll(boolean poll) {
        this.k.setPoll(poll);
    }

    public void setPollFlow(boolean pollFlow) {
        this.k.setPollFlow(pollFlow);
    }

    public void setPollIpsla(boolean pollIpsla) {
        this.k.setPollIpsla(pollIpsla);
    }

    public void setPollRouting(boolean pollRouting) {
        this.k.setPollRouting(pollRouting);
    }

    public void setPollLan(boolean pollLan) {
        this.k.setPollLan(pollLan);
    }

    public void setPollQos(boolean pollQos) {
        this.k.setPollQos(pollQos);
    }

    public void setPollInterval(Long pollInterval) {
        this.k.setPollInterval(pollInterval);
    }

    /**
     * Editor values are converted before storing: text columns use toString, boolean columns go
     * through getBooleanValue, and the interval goes through getLongValue, which stores null for
     * unparseable text. Read-only columns such as NAME or IP fall to default and are ignored.
     */
    @Override
    public void setValueAt(Object value, int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        switch (columnTitle) {
        case SELECT:
            this.k.setSelected(getBooleanValue(value));
            break;
        case SITE:
            setSite(value.toString());
            break;
        case SITE_IP:
            setSiteIpRanges(value.toString());
            break;
        case DATA_CENTER:
            setIsDataCenter(getBooleanValue(value));
            break;
        case TAGS:
            this.k.setStringTags(value.toString());
            break;
        case POLL:
            this.k.setPoll(getBooleanValue(value));
            break;
        case POLL_QOS:
            this.k.setPollQos(getBooleanValue(value));
            break;
        case POLL_FLOW:
            this.k.setPollFlow(getBooleanValue(value));
            break;
        case POLL_IPSLA:
            this.k.setPollIpsla(getBooleanValue(value));
            break;
        case POLL_ROUTING:
            this.k.setPollRouting(getBooleanValue(value));
            break;
        case POLL_LAN:
            this.k.setPollLan(getBooleanValue(value));
            break;
        case POLL_INTERVAL:
            this.k.setPollInterval(getLongValue(value));
            break;
        default:
            break;
        }
    }

    /**
     * Each poll sub-option is shown as true only while the master POLL flag is also on, so a
     * stored true sub-flag appears unchecked when polling is off. The site columns go through the
     * inherited-value getters above rather than reading the model directly.
     */
    @Override
    public Object getValueAt(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        switch (columnTitle) {
        case SELECT:
            return this.k.isSelected();
        case SITE:
            return getSite();
        case SITE_IP:
            return getSiteIpRanges();
        case DATA_CENTER:
            return getIsDataCenter();
        case TAGS:
            return this.k.getStringTags();
        case POLL:
            return this.k.isPoll();
        case POLL_QOS:
            return this.k.isPoll() && this.k.isPollQos();
        case POLL_FLOW:
            return this.k.isPoll() && this.k.isPollFlow();
        case POLL_IPSLA:
            return this.k.isPoll() && this.k.isPollIpsla();
        case POLL_ROUTING:
            return this.k.isPoll() && this.k.isPollRouting();
        case POLL_LAN:
            return this.k.isPoll() && this.k.isPollLan();
        case POLL_INTERVAL:
            return this.k.getPollInterval();
        case NAME:
            return this.k.getName();
        case TYPE:
            return this.k.getDeviceType().getDisplayName();
        case SERIAL:
            return this.k.getSerial().getSerialString();
        case IP:
            return this.k.getIpAddressString();
        case VENDOR:
            return this.k.getVendor().getVendorName();
        case MODEL:
            return this.k.getModel();
        case IOS:
            return this.k.getOsVersion();
        case DESCRIPTION:
            return this.k.getDescription();
        case NODE:
            return this.k.getNode().getName();
        case GROUP:
            return this.k.getGroup();
        default:
            return null;
        }
    }
}
