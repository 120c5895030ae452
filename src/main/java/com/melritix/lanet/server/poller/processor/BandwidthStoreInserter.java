package com.melritix.lanet.server.poller.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.BandwidthStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes poller bandwidth events to the flow store as IPFIX packets. Per-device templates are
 * cached in an unsynchronized HashMap, so events must arrive from one thread.
 */
@NotThreadSafe
public class BandwidthStoreInserter implements PollerBandwidthListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowStore bandwidthStore;
    private final TemplateIdManager templateIdManager = new TemplateIdManagerImpl();

    private final Map<DeviceSerial, Pair<Template, DataRecordBuilder>> templateMap = new HashMap<>();

    public BandwidthStoreInserter(FlowStore bandwidthStore) {
        ValidationUtils.checkNull(bandwidthStore);
        this.bandwidthStore = bandwidthStore;
    }

    @Override
    public void pollerBandwidthEvent(PollerBandwidthEvent event) {
        final long timeMillis = event.getTimeMillis();

        final DeviceSerial deviceSerial = event.getDeviceSerial();

        final BandPath<String, ExporterId> bandPath = BandwidthStoreSchemaManager.resolveInsertionPath(deviceSerial);

        // The first event for a device creates a template and inserts it as its own packet, ahead
        // of any data records that use it. It is sent once per device for the life of this
        // instance. If the template insert fails, it is logged, the event is dropped and the
        // template is not cached, so the next event for the device tries again.
        Pair<Template, DataRecordBuilder> pair = templateMap.get(deviceSerial);
        if (pair == null) {
            final Template template = InterfaceBandwidthProcessorUtils.createFlowTemplate(templateIdManager.getNextTemplateId(bandPath));

            // Create template packet.
            final RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, timeMillis, false);
            packetBuilder.add(template);
            if (!insertPacketsToStore(packetBuilder)) {
                return;
            }

            // This DataRecordBuilder is bound to the device's template and reused for every later
            // event of that device.
            pair = ImmutablePair.makePair(template, new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), true));
            templateMap.put(deviceSerial, pair);
        }

        try {
            // Create bandwidth flow data packet.
            final RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, timeMillis, false);
            // All records of one event go into one packet stamped with the event time.
            for (PollerBandwidthRecord record : event.getRecords()) {
                packetBuilder.add(InterfaceBandwidthProcessorUtils.createBandwidthRecord(pair.getSecond(), pair.getFirst(), record.getInterfaceIndex(), record.getInputBandwidthBitRate(), record.getOutputBandwidthBitRate()));
            }
            insertPacketsToStore(packetBuilder);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create packets for bandwidth data", e);
        }
    }

    /**
     * Store failures are logged, not rethrown, so event delivery continues. Returns false when the
     * insert failed.
     */
    private boolean insertPacketsToStore(RawPacketBuilder packetBuilder) {
        ValidationUtils.checkNull(packetBuilder);

        try {
            bandwidthStore.insertPackets(packetBuilder.getPackets());
            return true;
        } catch (FlowStoreException e) {
            LOGGER.error("failed to insert packets to bandwidth store", e);
            return false;
        }
    }
}
