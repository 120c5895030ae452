package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.apicem.ApicEmUtils;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSite;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mapper to apply ApicEm site information to the common ExtendedDeviceDiscoveryModel
 * and collect site IP ranges from loopback interfaces.
 *
 */
public class ApicEmDeviceSemanticsMapper {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String EMPTY = "";

    private final ExtendedDeviceDiscoveryModel extendedModel;
    private final DnacSite dnacSite;
    private final Set<IpAddressRange> ipRanges;
    /**
     * Creates a new instance of ApicEmDeviceSemanticsMapper.
     * @param extendedModel ExtendedDeviceDiscoveryModel
     * @param dnacSite DnacSite
     * @param ipRanges IpAddressRange Set
     */
    public ApicEmDeviceSemanticsMapper(final ExtendedDeviceDiscoveryModel extendedModel, final DnacSite dnacSite, final Set<IpAddressRange> ipRanges) {
        ValidationUtils.checkNull(extendedModel);
        ValidationUtils.checkNull(dnacSite);
        ValidationUtils.checkNull(ipRanges);

        this.extendedModel = extendedModel;
        this.dnacSite = dnacSite;
        // The caller's set is kept by reference, not copied; createSiteIpRanges adds loopback
        // ranges directly into it.
        this.ipRanges = ipRanges;
    }

    /**
     * Return a site's location, or null if latitude or longitude cannot be parsed.
     * @param dnacSite DnacSite
     * @return GeoLocation
     * @throws IllegalArgumentException if dnacSite is null
     */
    private static Site.GeoLocation extractSiteLocation(DnacSite dnacSite) throws IllegalArgumentException {
        if (dnacSite == null) {
            throw new IllegalArgumentException("dnacSite was null");
        }
        try {
            // A null or non-numeric longitude or latitude makes parsing throw. That is logged and
            // the site gets a null location instead of failing the mapping.
            double longitude = Double.parseDouble(dnacSite.getLongitude());
            double latitude = Double.parseDouble(dnacSite.getLatitude());
            return new Site.GeoLocation(latitude, longitude);
        } catch (Exception e) {
            LOGGER.error(String.format("Parsing error in setting site location. Latitude: %s, Longitude: %s", dnacSite.getLatitude(), dnacSite.getLongitude()));
        }
        return null;
    }

    /**
     * Applies the site name, site location and tags to the extended model
     * and adds loopback ranges to the site IP ranges.
     * @return the modified ExtendedDeviceDiscoveryModel
     */
    public ExtendedDeviceDiscoveryModel getExtendedModel() {
        // Each call mutates the same extendedModel and adds to the same range set again. It does
        // not produce a fresh model.
        return modifyExtendedModel();
    }

    private ExtendedDeviceDiscoveryModel modifyExtendedModel() {
        String siteName = dnacSite.getName() != null ? dnacSite.getName() : EMPTY;
        extendedModel.setSite(siteName);
        extendedModel.setSiteLocation(extractSiteLocation(dnacSite));
        createSiteIpRanges();
        // Tags are always overwritten with an empty string, whatever the model held before.
        extendedModel.setStringTags(EMPTY);
        return extendedModel;
    }

    /**
     * Creates site IP Ranges from all loopback addresses for a device.
     */
    private void createSiteIpRanges() {
        // With no device model, no settings model or no interface list, no ranges are added.
        if (extendedModel.getDeviceModel() != null && extendedModel.getDeviceModel().getDeviceSettingsModel() != null && extendedModel.getDeviceModel().getDeviceSettingsModel().getInterfaceNodes() != null) {
            List<ImmutableInterfaceNode> allInterfaceNodes = extendedModel.getDeviceModel().getDeviceSettingsModel().getInterfaceNodes();
            List<ImmutableInterfaceNode> loopback = allInterfaceNodes.stream()
                    .filter(inf -> inf.getName() != null && inf.getName().contains("Loopback")).collect(Collectors.toList());
            for (ImmutableInterfaceNode infNode : loopback) {
                if (infNode.getIpAddressString() != null && !infNode.getIpAddressString().isEmpty()) {
                    // The mask is passed empty, so the range comes from the address string alone.
                    // A null result is skipped.
                    IpAddressRange range = ApicEmUtils.createValidAddressAndMask(infNode.getIpAddressString(), EMPTY);
                    if (range != null) {
                        IpUtils.addNewRangeToRangeSet(ipRanges, range);
                    }
                }
            }
        }
    }
}
