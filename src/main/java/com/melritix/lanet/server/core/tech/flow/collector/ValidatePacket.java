/*
 * Filters raw flow packets paired with their source address: a packet passes when
 * FlowPackets.interpret parses its data without throwing. Non-fatal parse problems go to the
 * handler that ExporterPacketErrorHandler supplies for the packet's band path. A packet that fails
 * to parse is rejected. The first failure from each source address is logged and, if an advisory
 * forwarder was given, sent to all users as a durable warning advisory; later failures from that
 * address are rejected silently. The set of warned addresses belongs to the instance, so separate
 * instances warn independently.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ValidatePacket implements Predicate<ImmutablePair<Ipv4Address, RawFlowPacket>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final AdvisoryForwarder advisoryForwarder;
    private final ExporterPacketErrorHandler errorHandler;

    /**
     * Gains one entry per distinct failing source and is never cleared, so each address is warned
     * at most once for the life of this instance.
     */
    private final Set<Ipv4Address> warnedInvalidPacketSourceAddresses = new HashSet<>();

    /**
     * @param configManager required
     * @param advisoryForwarder may be null
     * @param errorHandler required
     */
    public ValidatePacket(SdfConfigManager configManager, AdvisoryForwarder advisoryForwarder, ExporterPacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(errorHandler);
        this.configManager = configManager;
        this.advisoryForwarder = advisoryForwarder;
        this.errorHandler = errorHandler;
    }

    @Override
    public boolean test(ImmutablePair<Ipv4Address, RawFlowPacket> pair) {

        Ipv4Address sourceAddress = pair.getFirst();
        RawFlowPacket packet = pair.getSecond();
        Exception invalidPacketException = null;

        try {
            // If this doesn't throw an exception, we're good.
            // The returned FlowPacket instance will be garbage-collected.
            // The PacketErrorHandler instance hands off any non-fatal errors to the exporter packet error handler.
            FlowPackets.interpret(packet.getPacketData(), errorHandler.getErrorHandler(packet.getBandPath()));
            // The parsed packet is discarded; only the absence of an exception decides the result.
            return true;
        }
        catch (Exception e) {

            invalidPacketException = e;

            // Set.add returns false for an address already present, so a repeat failure from the
            // same source skips all warnings and just returns false.
            if (warnedInvalidPacketSourceAddresses.add(sourceAddress)) {
                // The source address hasn't been warned yet.  Go ahead and warn it.

                String device = getDeviceDescription(packet.getExporterId(), sourceAddress);

                // warn into the log
                LOGGER.warn("received invalid flow packet from device: " + device, invalidPacketException);

                if (advisoryForwarder != null) {

                    // warn via advisory

                    String title = "Invalid flow packet from device " + device;
                    String error = String.format("The application received an invalid flow packet from device %s.", device);

                    AdvisoryParams advisoryParams = new AdvisoryParams(
                            DeliveryMode.DURABLE,
                            Long.MAX_VALUE,
                            Severity.WARNING,
                            title,
                            error,
                            null,
                            null
                    );

                    advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
                }
            }

            // The packet is rejected whether or not a warning was sent.
            return false;
        }

    }

    private String getDeviceDescription(ExporterId exporterId, Ipv4Address ipv4Address) {
        // best-effort attempt to get a descriptive name for the device that sent the invalid packet.
        ValidationUtils.checkNull(exporterId);
        ValidationUtils.checkNull(ipv4Address);
        try {
            DeviceSerial serial = exporterId.toDeviceSerial();
            try {
                DeviceInfo deviceInfo = this.configManager.getDeviceInfo(serial);
                if (deviceInfo != null) {
                    String systemName = deviceInfo.getSystemName();
                    // A null system name throws here and lands in the inner catch, which produces
                    // the serial form.
                    if (!systemName.trim().isEmpty()) {
                        return String.format("%s (%s)", systemName, ipv4Address.format());
                    }
                }
            } catch (Exception _e) {
                // ignore, use the serial instead
            }
            return String.format("%s (%s)", serial.getSerialString(), ipv4Address.format());
        }
        catch(Exception _e) {
            // ignore, use the IP address alone
        }
        // use the numeric representation of the address
        return ipv4Address.format();
    }
}
