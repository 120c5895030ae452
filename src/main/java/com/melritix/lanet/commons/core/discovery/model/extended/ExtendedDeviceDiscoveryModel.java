/*
 * Wraps one discovered device's DeviceModel, with the node it belongs to, as a selectable
 * discovery row. The identity, address, vendor and OS getters read through to the device info
 * model on every call. The polling getters and setters go through the device settings model, and
 * each setter replaces that model with a new object from its with-method. Group, site, IP ranges,
 * the data-center flag, site location and the rediscovery flag are plain mutable fields kept only
 * here, and they start empty or unset.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.node.NodeInfo;

import java.util.List;
import java.util.Optional;

@SuppressWarnings("squid:S2160")
public class ExtendedDeviceDiscoveryModel extends ExtendedDiscoveryObjectModel {

    private final DeviceModel deviceModel;
    private final NodeInfo node;
    private String group;
    private String site;
    private String ipRanges;
    private Boolean isDataCenterSite;
    private Site.GeoLocation siteLocation;
    private boolean isRediscoveredAndAdded = false;

    /**
     * deviceModel, node and the device's info model are each passed to ValidationUtils.checkNull
     * before use; the getters below dereference the info model without further checks. A null
     * stringTags becomes an empty string, group, site and ipRanges start empty, and siteLocation
     * starts unset.
     */
    public ExtendedDeviceDiscoveryModel(DeviceModel deviceModel, NodeInfo node, String stringTags, boolean isSelected) {
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(node);
        this.deviceModel = deviceModel;
        this.node = node;
        this.isSelected = isSelected;
        DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
        ValidationUtils.checkNull(deviceInfoModel);
        this.group = "";
        this.site = "";
        this.ipRanges = "";
        this.setSiteLocation(null);
        this.stringTags = (stringTags != null) ? stringTags : "";
        this.isDataCenterSite = null; //default to null so that a real value must be applied based on input
    }

    /**
     * Same as the main constructor with no tags, so stringTags ends up as an empty string.
     */
    public ExtendedDeviceDiscoveryModel(DeviceModel deviceModel, NodeInfo node, boolean isSelected) {
        this(deviceModel, node, null, isSelected);
    }

    /**
     * Returns the wrapped model itself, so the poll setters here and any changes made through this
     * reference act on the same object.
     */
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public NodeInfo getNode() {
        return node;
    }

    @Override
    public String getName() {
        return getSystemName();
    }

    public String getHostName() {
        return this.deviceModel.getDeviceInfoModel().getHostName();
    }

    public String getSystemName() {
        return this.deviceModel.getDeviceInfoModel().getSystemName();
    }

    public DeviceSerial getSerial() {
        return this.deviceModel.getDeviceInfoModel().getSerial();
    }

    /**
     * Returns the narrower Ipv4Address type in place of the base class's IpAddress.
     */
    @Override
    public Ipv4Address getIpAddress() {
        return this.deviceModel.getDeviceInfoModel().getAddress();
    }

    @Override
    public String getIpAddressString() {
        // A device without an address yields an empty string rather than null.
        Ipv4Address ip = getIpAddress();
        return ip == null ? "" : ip.format();
    }

    public Vendor getVendor() {
        // Expects the info model to have a vendor product; getModel and getDeviceType read that
        // same object.
        VendorProduct vendorProduct = this.deviceModel.getDeviceInfoModel().getVendorProduct();
        return vendorProduct.getVendor();
    }

    public String getModel() {
        VendorProduct vendorProduct = this.deviceModel.getDeviceInfoModel().getVendorProduct();
        return vendorProduct.getModel();
    }

    public DeviceType getDeviceType() {
        return this.deviceModel.getDeviceInfoModel().getVendorProduct().getDeviceType();
    }

    public OS getOsVersion() {
        return this.deviceModel.getDeviceInfoModel().getOsVersion();
    }

    @Override
    public String getDescription() {
        return this.deviceModel.getDeviceInfoModel().getSystemDescription();
    }

    public String getGroup() {
        return this.group;
    }

    public String getSite() {
        return this.site;
    }

    public String getSiteIpRanges() {
        return this.ipRanges;
    }

    /**
     * Returns a Boolean that stays null until setDataCenterSite is called, so callers must handle
     * true, false and null.
     */
    public Boolean isDataCenterSite() {
        return this.isDataCenterSite;
    }

    /**
     * The poll getters report the flags in the current settings model, so they reflect every
     * earlier setter call made on this object or on the same DeviceModel.
     */
    public boolean isPoll() {
        return this.deviceModel.getDeviceSettingsModel().isEnablePoll();
    }

    public boolean isPollQos() {
        return this.deviceModel.getDeviceSettingsModel().isEnableQosPoll();
    }

    public boolean isPollFlow() {
        return this.deviceModel.getDeviceSettingsModel().isEnableNetflowPoll();
    }

    public boolean isPollIpsla() {
        return this.deviceModel.getDeviceSettingsModel().isEnableIpslaPoll();
    }

    public boolean isPollRouting() {
        return this.deviceModel.getDeviceSettingsModel().isEnableRoutingPoll();
    }

    public boolean isPollLan() {
        return this.deviceModel.getDeviceSettingsModel().isEnableLanPoll();
    }

    public long getPollInterval() {
        return this.deviceModel.getDeviceSettingsModel().getPollInterval();
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteIpRanges(String ipRanges) {
        this.ipRanges = ipRanges;
    }

    public void setDataCenterSite(Boolean isDataCenterSite) {
        this.isDataCenterSite = isDataCenterSite;
    }

    /**
     * Each step reads the settings model again after the previous write, so every with-call builds
     * on the one before and no change is lost. Enabling sets only the main flag and leaves the
     * five specific flags as they were. For example, setPoll(false) followed by setPoll(true)
     * leaves QoS, flow, IP SLA, routing and LAN polling all off.
     */
    public void setPoll(boolean poll) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnablePoll(poll)
        );

        if (!poll) { //disabling polling also disables every specific poll type
            this.deviceModel.setDeviceSettingsModel(
                    this.deviceModel.getDeviceSettingsModel().withEnableQosPoll(poll)
            );

            this.deviceModel.setDeviceSettingsModel(
                    this.deviceModel.getDeviceSettingsModel().withEnableNetflowPoll(poll)
            );

            this.deviceModel.setDeviceSettingsModel(
                    this.deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(poll)
            );

            this.deviceModel.setDeviceSettingsModel(
                    this.deviceModel.getDeviceSettingsModel().withEnableRoutingPoll(poll)
            );

            this.deviceModel.setDeviceSettingsModel(
                    this.deviceModel.getDeviceSettingsModel().withEnableLanPoll(poll)
            );
        }
    }

    public void setPollQos(boolean pollQos) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnableQosPoll(pollQos)
        );
    }

    public void setPollFlow(boolean pollFlow) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnableNetflowPoll(pollFlow)
        );
    }

    public void setPollIpsla(boolean pollIpsla) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(pollIpsla)
        );
    }

    public void setPollRouting(boolean pollRouting) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnableRoutingPoll(pollRouting)
        );
    }

    public void setPollLan(boolean pollLan) {
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withEnableLanPoll(pollLan)
        );
    }

    /**
     * Only values found in PollingInterval.getMillisList are stored; any other value is replaced
     * by the default interval before it is written.
     */
    public void setPollInterval(long pollInterval) {
        List<Long> millisList = PollingInterval.getMillisList();
        // The long argument is boxed to Long here, which is what lets contains match the Long
        // elements of the list.
        if (!millisList.contains(pollInterval)) {
            pollInterval = PollingInterval.getDefaultIntervalInMillis();
        }
        this.deviceModel.setDeviceSettingsModel(
                this.deviceModel.getDeviceSettingsModel().withPollInterval(pollInterval)
        );
    }

    /**
     * Wraps the possibly null site location so callers need not check for null themselves.
     */
    public Optional<Site.GeoLocation> findSiteLocation() {
        return Optional.ofNullable(this.siteLocation);
    }

    public void setSiteLocation(Site.GeoLocation siteLocation) {
        this.siteLocation = siteLocation;
    }

    public boolean isRediscoveredAndAdded() {
        return this.isRediscoveredAndAdded;
    }

    /**
     * Plain flag that starts false and changes only through this setter.
     */
    public void setRediscoveredAndAdded(boolean isRediscoveredAndAdded) {
        this.isRediscoveredAndAdded = isRediscoveredAndAdded;
    }

    /**
     * Also prints stringTags and isSelected, which are inherited from the base class.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[deviceModel=" + deviceModel +
                ", node=" + node +
                ", group=" + group +
                ", site=" + site +
                ", ipRanges='" + ipRanges + "'" +
                ", isDataCenterSite=" + isDataCenterSite +
                ", siteLocation=" + siteLocation +
                ", isRediscoveredAndAdded=" + isRediscoveredAndAdded +
                ", stringTags=" + stringTags +
                ", isSelected=" + isSelected +
                "]";
    }

}
