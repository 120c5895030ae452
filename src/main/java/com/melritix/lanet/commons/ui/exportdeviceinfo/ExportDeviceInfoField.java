/*
 * Lists the columns of a device export, each with its header text, and turns one column into the
 * cell text for either a device row or an interface row. resolve picks resolveForDevice or
 * resolveForInterface by the forDevice flag. Both read plain values from DeviceInfo,
 * DeviceSettings or Interface, and both pass the tag columns to resolveEntityTags, which joins tag
 * display names. Every path returns null when there is no value, so callers must treat null as an
 * empty cell.
 */
package com.melritix.lanet.commons.ui.exportdeviceinfo;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public enum ExportDeviceInfoField implements Labeled {
    SERIAL("Device Serial"),
    NAME("Name"),
    IP_ADDRESS("IP Address"),
    LABEL("Label"),
    INPUT_CAPACITY("Input Capacity (Kbps)"),
    OUTPUT_CAPACITY("Output Capacity (Kbps)"),
    WAN("WAN"),
    SITE("Site"),
    TAGS("Tags"),
    DESCRIPTION("Description"),
    VENDOR("Vendor"),
    MODEL("Model"),
    IOS("IOS"),
    NBAR_CAPABLE("NBAR Capable"),
    NBAR2_CAPABLE("NBAR2 Capable"),
    MEDIATRACE_CAPABLE("Mediatrace Capable"),
    NETFLOWCOLLECTOR_CAPABLE("Netflow Collector Capable"),
    EXT_TRACEROUTE_CAPABLE("Extended Traceroute Capable"),
    FNF_CAPABLE("Flexible NetFlow Capable"),
    MEDIANET_CAPABLE("Medianet Capable"),
    AVC_CAPABLE("AVC Capable"),
    HQF_SUPPORTED("HQF Support Detected"),
    MISC("Misc.");

    /**
     * Header text returned by getDisplayName; set once per constant.
     */
    private String name;

    ExportDeviceInfoField(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.name;
    }

    /**
     * deviceInfo and deviceSettings are used only on the device path and interfce only on the
     * interface path. In both paths the six tag sets map in order to LABEL, INPUT_CAPACITY,
     * OUTPUT_CAPACITY, WAN, SITE and TAGS.
     */
    public static String resolve(ExportDeviceInfoField field, boolean forDevice, DeviceInfo deviceInfo, DeviceSettings deviceSettings, Interface interfce,
                          Set<EntityTag> label, Set<EntityTag> inputCapacity, Set<EntityTag> outputCapacity, Set<EntityTag> wan, Set<EntityTag> site, Set<EntityTag> tags) {
        String s = null;
        if (forDevice) s = resolveForDevice(field, deviceInfo, deviceSettings, label, inputCapacity, outputCapacity, wan, site, tags);
        else s = resolveForInterface(field, deviceInfo, deviceSettings, interfce, label, inputCapacity, outputCapacity, wan, site, tags);
        return s;
    }

    private static String resolveForDevice(ExportDeviceInfoField field, DeviceInfo deviceInfo, DeviceSettings deviceSettings,
                          Set<EntityTag> label, Set<EntityTag> inputCapacity, Set<EntityTag> outputCapacity, Set<EntityTag> wan, Set<EntityTag> site, Set<EntityTag> tags) {
        String s = null;

        // Every constant has a case here, so default is not reached; the deviceInfo checks make
        // those columns null when no info is given.
        switch (field) {
            case SERIAL:
                // Requires getSerial() to return an object whenever deviceInfo is present.
                if (notNull(deviceInfo)) s = deviceInfo.getSerial().getSerialString();
                break;
            case NAME:
                if (notNull(deviceInfo)) s = deviceInfo.getSystemName();
                break;
            case IP_ADDRESS:
                if (notNull(deviceInfo)) s = deviceInfo.getAddress().format();
                break;
            case LABEL:
                s = resolveEntityTags(label);
                break;
            case INPUT_CAPACITY:
                s = resolveEntityTags(inputCapacity);
                break;
            case OUTPUT_CAPACITY:
                s = resolveEntityTags(outputCapacity);
                break;
            case WAN:
                s = resolveEntityTags(wan);
                break;
            case SITE:
                s = resolveEntityTags(site);
                break;
            case TAGS:
                s = resolveEntityTags(tags);
                break;
            case DESCRIPTION:
                // Unlike the interface path, an empty description is returned as "" rather than
                // null.
                if (notNull(deviceInfo)) s = deviceInfo.getSystemDescription();
                break;
            case VENDOR:
                // Vendor and model both require getVendorProduct() to return an object whenever
                // deviceInfo is present.
                if (notNull(deviceInfo)) {
                    VendorProduct vp = deviceInfo.getVendorProduct();
                    s = vp.getVendor().getVendorName();
                }
                break;
            case MODEL:
                if (notNull(deviceInfo)) {
                    VendorProduct vp = deviceInfo.getVendorProduct();
                    s = vp.getModel();
                }
                break;
            case IOS:
                // A missing IOS version leaves the column null; otherwise its toString text is
                // used.
                if (notNull(deviceInfo) && notNull(deviceInfo.getIosVersion())) s = deviceInfo.getIosVersion().toString();
                break;
            case NBAR_CAPABLE:
                // Capability columns always give "true" or "false" text when deviceInfo exists,
                // never null.
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isNbarCapable());
                break;
            case NBAR2_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isNbar2Capable());
                break;
            case MEDIATRACE_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isMediatraceCapable());
                break;
            case NETFLOWCOLLECTOR_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isNetflowCollectorCapable());
                break;
            case EXT_TRACEROUTE_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isExtendedTraceRouteCapable());
                break;
            case FNF_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isFlexibleNetflowCapable());
                break;
            case MEDIANET_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isPerfmonCapable());
                break;
            case AVC_CAPABLE:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isAvcCapable());
                break;
            case HQF_SUPPORTED:
                if (notNull(deviceInfo)) s = capableToString(deviceInfo.isHqfSupportDetected());
                break;
            case MISC:
                // MISC collects flags into a list and follows each with "; ". A virtual device
                // gives "VirtualDevice; ", and with no flags the column stays null rather than
                // empty.
                List<String> miscInfo = new ArrayList<String>();
                if (notNull(deviceSettings)) {
                    if (deviceSettings.isVirtualDevice()) miscInfo.add("VirtualDevice");
                }

                if (!miscInfo.isEmpty()) {
                    s = "";
                    for (String misc : miscInfo) s += misc + "; ";
                }
                break;
            default:
        }

        return s;
    }

    private static String resolveForInterface(ExportDeviceInfoField field, DeviceInfo deviceInfo, DeviceSettings deviceSettings, Interface interfac,
                          Set<EntityTag> label, Set<EntityTag> inputCapacity, Set<EntityTag> outputCapacity, Set<EntityTag> wan, Set<EntityTag> site, Set<EntityTag> tags) {
        String s = null;

        // Only name, address, description and the six tag columns apply to interfaces. SERIAL,
        // VENDOR, MODEL, IOS, the capability columns and MISC fall to default and give null.
        switch (field) {
            case NAME:
                if (notNull(interfac)) s = interfac.getName();
                break;
            case IP_ADDRESS:
                // Both the interface and its address are checked before formatting, so a missing
                // address leaves the cell null.
                if (notNull(interfac) && notNull(interfac.getIpAddress())) s = interfac.getIpAddress().format();
                break;
            case LABEL:
                s = resolveEntityTags(label);
                break;
            case INPUT_CAPACITY:
                s = resolveEntityTags(inputCapacity);
                break;
            case OUTPUT_CAPACITY:
                s = resolveEntityTags(outputCapacity);
                break;
            case WAN:
                s = resolveEntityTags(wan);
                break;
            case SITE:
                s = resolveEntityTags(site);
                break;
            case TAGS:
                s = resolveEntityTags(tags);
                break;
            case DESCRIPTION:
                // An empty description becomes null, so a blank interface description shows the
                // same as a missing one.
                if (notNull(interfac) && notNull(interfac.getDescription()) && !interfac.getDescription().isEmpty()) s = interfac.getDescription();
                break;
            default:
        }

        return s;
    }

    /**
     * The separator depends on the set size, not on position. One tag "core" gives "core", while
     * tags "core" and "edge" give "core; edge; " with a trailing separator. Order follows the
     * set's iteration order, and a null or empty set gives null.
     */
    private static String resolveEntityTags(Set<EntityTag> tags) {
        String s = null;
        if (notNull(tags) && !tags.isEmpty()) {
            s = "";
            for (EntityTag tag : tags) {
                s += tag.getDisplayName();
                if (tags.size() > 1) s+= "; ";
            }
        }
        return s;
    }

    private static boolean notNull(Object o) {
        return o != null;
    }

    /**
     * Fixed lowercase text for the boolean capability columns.
     */
    private static String capableToString(boolean b) {
        return b ? "true" : "false";
    }
}
