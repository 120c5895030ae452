/*
 * Converts between domain OidAssociation objects and their XML classes for
 * SingleOidConfigurationXml's association field. Both directions switch on the association type.
 * ALL_DEVICES maps to an object with no data, while SPECIFIC_DEVICES carries device serials as
 * strings, converted through DeviceSerial's string constructor and getSerialString. Null maps to
 * null both ways, and any failure is logged together with the offending object and then rethrown.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.poller.poller.custom.AllDevicesOidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;
import com.melritix.lanet.server.poller.poller.custom.SpecificDevicesOidAssociation;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OidAssociationsXmlAdapter extends XmlAdapter<OidAssociationXml, OidAssociation> {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public OidAssociation unmarshal(final OidAssociationXml xmlOptions) throws Exception {
        if (xmlOptions == null) {
            return null;
        }

        final OidAssociationType type = xmlOptions.getType();
        try {
            switch (type) {
                case ALL_DEVICES:
                    return new AllDevicesOidAssociation();

                case SPECIFIC_DEVICES:
                    // In the shown classes only SpecificDevicesOidAssociationXml sets
                    // SPECIFIC_DEVICES, so this cast matches the type. Any exception from the
                    // DeviceSerial constructor is caught below.
                    final List<DeviceSerial> parsedDeviceSerials = ((SpecificDevicesOidAssociationXml) xmlOptions).getDeviceSerials().stream()
                            .map(DeviceSerial::new)
                            .collect(Collectors.toList());
                    return new SpecificDevicesOidAssociation(parsedDeviceSerials);

                default:
                    throw new IllegalArgumentException("Unable to unmarshal provided type: " + type);
            }
        } catch (final Exception e) {
            LOGGER.error("Unable to unmarshal options " + xmlOptions);
            throw e;
        }
    }

    @Override
    public OidAssociationXml marshal(final OidAssociation options) throws Exception {
        if (options == null) {
            return null;
        }

        final OidAssociationType type = options.getType();
        try {
            switch (type) {
                case ALL_DEVICES:
                    return new AllDevicesOidAssociationXml();

                case SPECIFIC_DEVICES:
                    // Each DeviceSerial is stored as its serial string, which unmarshal parses
                    // back with the DeviceSerial constructor.
                    return new SpecificDevicesOidAssociationXml(
                            ((SpecificDevicesOidAssociation) options).getDeviceSerials().stream()
                                    .map(DeviceSerial::getSerialString)
                                    .collect(Collectors.toList())
                    );

                default:
                    throw new IllegalArgumentException("Unable to marshal provided type: " + type);
            }
        } catch (final Exception e) {
            LOGGER.error("Unable to marshal options " + options);
            throw e;
        }
    }
}
