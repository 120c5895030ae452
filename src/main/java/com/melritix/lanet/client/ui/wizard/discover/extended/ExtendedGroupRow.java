/*
 * Tree-table row for a discovery group that keeps the site name, site CIDR text and data-center
 * flag next to the group model passed to the base constructor. The site and tags columns are
 * always editable, while site CIDR and data center become editable only once a site name is
 * present. Name and description are read from the model.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedGroupRow extends ExtendedDiscoveryRow<ExtendedGroupModel> {
    private static final Logger LOGGER = LogManager.getLogger();

    private String site;
    /**
     * These defaults let a group without a site report "" and false.
     */
    private String siteIpRanges = "";
    private boolean isDataCenter = false;

    public ExtendedGroupRow(ExtendedGroupModel groupModel) {
        super(groupModel);
    }

    /**
     * The range set is turned into display text once, here, and later edits replace that text
     * directly.
     */
    public ExtendedGroupRow(ExtendedGroupModel groupModel, String site, Set<IpAddressRange> ipRanges, boolean isDataCenter) {
        super(groupModel);
        this.site = site;
        this.siteIpRanges = AutoSemanticUtils.getIpRangesString(ipRanges);
        this.isDataCenter = isDataCenter;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSiteIpRanges() {
        // The stored ranges are hidden, not erased, while the site is null or empty, so restoring
        // a site name shows them again.
        return (site == null || site.isEmpty()) ? "" : siteIpRanges;
    }

    public boolean getIsDataCenter() {
        return (site == null || site.isEmpty()) ? false : isDataCenter;
    }

    public void setSiteIpRanges(String ipRanges) {
        this.siteIpRanges = ipRanges;
    }

    public void setIsDataCenter(boolean isDataCenter) {
        this.isDataCenter = isDataCenter;
    }

    public void setTags(String tags) {
        this.k.setStringTags(tags);
    }

    @Override
    public boolean isCellEditable(int column) {

        // For an out-of-range column the title is null, and equals against a null argument returns
        // false, so the method falls through to false.
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);

        if (ColumnTitle.SITE.equals(columnTitle) || ColumnTitle.TAGS.equals(columnTitle)) {
            return true;
        }
        else if (ColumnTitle.SITE_IP.equals(columnTitle) || ColumnTitle.DATA_CENTER.equals(columnTitle)) {
            return (site != null && !site.isEmpty());
        }

        return false;
    }

    @Override
    public void setValueAt(Object value, int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);

        // The column must map to a title, because a switch on a null enum throws
        // NullPointerException. Titles that are not listed are ignored.
        switch (columnTitle) {
            case SITE:
                // The value must be non-null here and in the other toString cases.
                this.setSite(value.toString());
                break;
            case SITE_IP:
                this.setSiteIpRanges(value.toString());
                break;
            case DATA_CENTER:
                this.setIsDataCenter(getBooleanValue(value));
                break;
            case TAGS:
                this.k.setStringTags(value.toString());
                break;
        }
    }

    @Override
    public Object getValueAt(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);

        switch (columnTitle) {
            case SITE:
                return this.getSite();
            case SITE_IP:
                return this.getSiteIpRanges();
            case DATA_CENTER:
                return this.getIsDataCenter();
            case TAGS:
                return this.k.getStringTags();
            // GROUP and NAME both show the group's own name.
            case GROUP:
                return this.k.getName();
            case NAME:
                return this.k.getName();
            case TYPE:
                return "Group";
            case DESCRIPTION:
                return this.k.getDescription();
            default:
                return null;
        }
    }
}
