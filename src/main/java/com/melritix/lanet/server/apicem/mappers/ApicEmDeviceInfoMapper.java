package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.apicem.ApicEmDeviceUtils;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.core.discoverymanager.netferret.NetFerretParsingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mapper to map ApicEm input to the common DeviceInfo model
 * since most of our classes are immutable we need to pass our values to a clean new object (like builder pattern)
 */

public class ApicEmDeviceInfoMapper {

    private static final String EMPTY = "";
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String NULL_IP_MSG = "Device Management IP Address cannot be null for device ";

    private final DnacNetworkDevice device;

    /**
     * Creates a new instance of ApicEmDeviceInfoMapper.
     * @param device DnacNetworkDevice
     */
    public ApicEmDeviceInfoMapper(final DnacNetworkDevice device) {
        ValidationUtils.checkNull(device);
        this.device = device;
    }

    /**
     * Create a new deviceInfo and set the info from DnacNetworkDevice
     * @return new DeviceInfo
     */
    public DeviceInfo createDeviceInfo() throws Exception {
        DeviceSerial deviceSerial;
        Ipv4Address ipForSnmp;
        // A failure in either step is rethrown with the same management-IP message and hostname,
        // so a malformed address reads like a missing one. The original exception is not attached.
        try {
            deviceSerial = getDeviceSerial(device);
            ipForSnmp = new Ipv4Address(device.getManagementIpAddress());
        } catch (Exception e) {
            throw new Exception(NULL_IP_MSG + device.getHostname());
        }
        // The client address is always the management address, so both fields of DeviceInfo hold
        // the same value.
        Ipv4Address clientIp = ipForSnmp;
        String systemName = device.getHostname();
        // A null hostname or SNMP location becomes an empty string, so DeviceInfo never receives
        // null for these fields.
        if (systemName == null) {
            systemName = EMPTY;
        }
        String systemLocation = device.getSnmpLocation();
        if (systemLocation == null) {
            systemLocation = EMPTY;
        }
        // The OS stays null when the source reports no software version or it cannot be parsed. A
        // parse failure is only logged and the device is still created.
        OS osVersion = null;
        if (device.getSoftwareVersion() != null) {
            try {
                osVersion = CiscoOS.parse(device.getSoftwareVersion());
            } catch (ParseException e) {
                LOGGER.error("OS Version parsing failed for device " + ipForSnmp.format() + " with Exception " + e.getMessage());
            }
        }
        // Every device from this source is treated as a Cisco device, whatever its family or
        // series.
        Vendor vendor = DynamicVendorMap.getVendor("Cisco");
        String systemDescription = EMPTY;
        VendorProduct vendorProduct = new VendorProduct(vendor, device.getSeries(), ApicEmDeviceUtils.findDeviceType(device.getFamily()));
        // The capability flags are fixed here, not detected from the device. IP SLA is always
        // UNSUPPORTED and HQF support is always false.
        boolean nbarCapable = true;
        boolean netflowCollectorCapable = true;
        boolean mediatraceCapable = true;
        boolean extendedTraceRouteCapable = true;
        IpSlaCommandType ipSlaType = IpSlaCommandType.UNSUPPORTED;
        boolean hqfSupportDetected = false;
        boolean nbar2Capable = true;
        boolean flexibleNetflowCapable = true;
        boolean perfmonCapable = true;
        boolean avcCapable = true;
        boolean unifiedPerfmonCapable = true;
        // The FNF type is parsed only when the product has a model; otherwise the default type is
        // used.
        FnfConfigType fnfSupportedDeviceType = vendorProduct.getModel() != null ? FnfConfigType.parse(vendorProduct) : FnfConfigType.defaultType();

        return new DeviceInfo(deviceSerial, ipForSnmp, clientIp, systemName, systemLocation, systemDescription,
                osVersion, vendorProduct, nbarCapable, netflowCollectorCapable,
                mediatraceCapable, extendedTraceRouteCapable, ipSlaType,
                hqfSupportDetected, nbar2Capable, flexibleNetflowCapable,
                perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfSupportedDeviceType);

    }

    /**
     * Method to generate a unique Device Serial if the APICEM Serial is null.
     * @param device DnacNetworkDevice
     * @return Device Serial -> returns an actual serial number if APIC returned a serial number
     *                       -> otherwise generates a fallback serial number based on the management IP address.
     * @throws Exception if neither a serial number nor a management IP address is available
     */
    public static DeviceSerial getDeviceSerial(DnacNetworkDevice device) throws Exception {
        ValidationUtils.checkNull(device);
        DeviceSerial deviceSerial;
        String serial;
        // A serial number reported by the source takes priority over the fallback derived from the
        // management IP.
        if (device.getSerialNumber() != null) {
            serial = device.getSerialNumber();
        } else {
            String managementIpAddress = device.getManagementIpAddress();
            // The method throws only when both the serial number and the management IP are null.
            if (managementIpAddress == null) {
                throw new Exception(NULL_IP_MSG + device.getHostname());
            }
            serial = NetFerretParsingUtils.getFallbackSerialNumber(managementIpAddress);
        }
        deviceSerial = new DeviceSerial(serial);
        return deviceSerial;
    }

}
