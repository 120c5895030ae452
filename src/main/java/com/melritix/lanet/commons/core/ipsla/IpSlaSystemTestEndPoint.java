/*
 * Holds one test end point in one of four forms: a device with its IP address, a bare IP address,
 * a URL, or a host or domain name. Each private constructor sets only the fields of its form and
 * leaves the rest null, and type records which form is held. The public factories pick the
 * constructor, and newInstance classifies free text by trying an IP parse, then a URL, then
 * falling back to a name. toString, equals and hashCode all rely on this one-form-per-instance
 * layout.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IpSlaSystemTestEndPoint implements Serializable {


    /**
     * Tells which fields are filled: DEVICE uses ipAddress and deviceSerial, IP_ADDRESS only
     * ipAddress, URL only url, and HOST_OR_DOMAIN_NAME only hostOrDomainName.
     */
    public enum Type {
        DEVICE,
        IP_ADDRESS,
        URL,
        HOST_OR_DOMAIN_NAME
    }


    private final IpAddress ipAddress;
    private final DeviceSerial deviceSerial;
    private final URL url;
    private final String hostOrDomainName;
    private final Type type;


    private IpSlaSystemTestEndPoint(IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);
        this.ipAddress = ipAddress;
        this.deviceSerial = null;
        this.url = null;
        this.hostOrDomainName = null;
        this.type = Type.IP_ADDRESS;
    }

    private IpSlaSystemTestEndPoint(IpAddress ipAddress, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(deviceSerial);
        this.ipAddress = ipAddress;
        this.deviceSerial = deviceSerial;
        this.url = null;
        this.hostOrDomainName = null;
        this.type = Type.DEVICE;
    }

    private IpSlaSystemTestEndPoint(URL url) {
        ValidationUtils.checkNull(url);
        this.ipAddress = null;
        this.deviceSerial = null;
        this.url = url;
        this.hostOrDomainName = null;
        this.type = Type.URL;
    }

    private IpSlaSystemTestEndPoint(String hostOrDomainName) {
        ValidationUtils.checkEmptyString(hostOrDomainName);
        this.ipAddress = null;
        this.deviceSerial = null;
        this.url = null;
        this.hostOrDomainName = hostOrDomainName;
        this.type = Type.HOST_OR_DOMAIN_NAME;
    }


    public static IpSlaSystemTestEndPoint newIpInstance(IpAddress ipAddress) {
        return new IpSlaSystemTestEndPoint(ipAddress);
    }

    /**
     * Parameters come as serial then address, the reverse of the private constructor this calls.
     */
    public static IpSlaSystemTestEndPoint newDeviceInstance(DeviceSerial deviceSerial,
                                                            IpAddress ipAddress) {
        return new IpSlaSystemTestEndPoint(ipAddress, deviceSerial);
    }

    public static IpSlaSystemTestEndPoint newUrlInstance(URL url) {
        return new IpSlaSystemTestEndPoint(url);
    }

    /**
     * Order matters. Text that IpAddress.parse accepts becomes IP_ADDRESS. Text that fails that
     * parse but that java.net.URL accepts, which needs a known protocol prefix, becomes URL.
     * Anything else falls through to HOST_OR_DOMAIN_NAME. This method never yields a DEVICE end
     * point; only newDeviceInstance makes those.
     */
    public static IpSlaSystemTestEndPoint newInstance(String endPointString) {

        try {
            IpAddress ipAddress = IpAddress.parse(endPointString);
            return new IpSlaSystemTestEndPoint(ipAddress);
        } catch (ParseException pe) {

            try {
                URL url = new URL(endPointString);
                return new IpSlaSystemTestEndPoint(url);

            } catch (MalformedURLException mue) {
                return new IpSlaSystemTestEndPoint(endPointString);
            }
        }
    }


    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public URL getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    public String getHostOrDomainName() {
        return hostOrDomainName;
    }

    @Override
    public String toString() {
        // DEVICE prints as address[serial]; the default branch serves HOST_OR_DOMAIN_NAME, the
        // only type left.
        switch (type) {
            case DEVICE:
                return ipAddress.format() + "[" + deviceSerial.getSerialString() + "]";
            case IP_ADDRESS:
                return ipAddress.format();
            case URL:
                return url.toString();
            default:
                return hostOrDomainName;
        }
    }

    @Override
    public boolean equals(Object obj) {

        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }

        final IpSlaSystemTestEndPoint other = (IpSlaSystemTestEndPoint) obj;
        // Comparing all five fields is enough because unused fields are null. End points of
        // different types never match even when they share an address, for example a DEVICE and an
        // IP_ADDRESS on the same IP.
        return (getType() == other.getType()) &&
                Objects.equals(getIpAddress(), other.getIpAddress()) &&
                Objects.equals(getDeviceSerial(), other.getDeviceSerial()) &&
                Objects.equals(getUrl(), other.getUrl()) &&
                Objects.equals(getHostOrDomainName(), other.getHostOrDomainName());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + ((ipAddress != null) ? ipAddress.hashCode() : 0);
        hash = 47 * hash + ((deviceSerial != null) ? deviceSerial.hashCode() : 0);
        hash = 47 * hash + ((url != null) ? url.hashCode() : 0);
        hash = 47 * hash + ((hostOrDomainName != null) ? hostOrDomainName.hashCode() : 0);
        hash = 47 * hash + ((type != null) ? type.hashCode() : 0);
        return hash;
    }
}
