/*
 * Base for alert adapters fed with raw flow packets. Each packet is decoded, its flow records are
 * read through this adapter's template cache and template filter, and every non-null record is
 * handed to the forwarder that GenericRankAdapter supplies. Records are tied to a device through
 * their exporter id, which yields a device serial but never an interface name. Subclasses choose
 * the template filter, and the AVC filter is offered as a shared constant.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankadapters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandlerImpl;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

public abstract class FlowRankAdapter<P extends EventPayload> extends GenericRankAdapter<RawFlowPacket, DataRecord, P> {

	/**
	 * Static, so parse errors from every flow adapter instance and from the static extractor go to
	 * this one handler.
	 */
	protected static final PacketErrorHandler PACKET_ERROR_HANDLER = new PacketErrorHandlerImpl();
	protected static final Extractor<DataRecord, DeviceSerialAndInterfaceName> DEVICE_SERIAL_AND_INTERFACE_NAME_EXTRACTOR =
			Extractor.forFunction(FlowRankAdapter::extractDeviceSerialAndInterfaceName);

	/**
	 * Built from the AVC definition's required and must-not-have field sets.
	 */
	public static final TemplateFilter AVC_TEMPLATE_FILTER = new RequiredAndMustNotHaveFieldsFilter(FlowTechnologyType.AVC.getDefinition().getRequiredFields(),
																									FlowTechnologyType.AVC.getDefinition().getMustNotHaveFields());

	/**
	 * Instance field, so each adapter keeps its own template state across packets instead of
	 * sharing it with other adapters.
	 */
	private final TemplateCache templateCache = new TemplateCache();
	private final TemplateFilter templateFilter;

	public FlowRankAdapter(AlertIdentifierType alertIdentifierType, AlertSourceType alertSourceType, UUID rankAdapterIds,
						   Extractor<DataRecord, DeviceSerialAndInterfaceName> dataRecordDeviceSerialAndInterfaceNameExtractor,
						   TemplateFilter templateFilter) {
		super(alertIdentifierType, alertSourceType, rankAdapterIds, dataRecordDeviceSerialAndInterfaceNameExtractor);
		// The super constructor builds the forwarding lambda before this line and before
		// templateCache is initialized; that works because the lambda reads both fields only when
		// a packet arrives.
		this.templateFilter = templateFilter;
	}

	@Override
	protected Consumer<RawFlowPacket> createSourceDataExtractorWithForwarder(Consumer<DataRecord> forwarder) {
		return rawPacket -> {
			ValidationUtils.checkNull(rawPacket);

			final BandPath<String, ExporterId> bandPath = rawPacket.getBandPath();
			final FlowPacket flowPacket;

			try {
				// On a parse failure the error is reported with the band path and the packet is
				// dropped without reaching the forwarder.
				flowPacket = FlowPackets.interpret(rawPacket.getPacketData(), PACKET_ERROR_HANDLER);
			} catch (InvalidDataException e) {
				PACKET_ERROR_HANDLER.handleError(String.format("unable to parse RawFlowData for bandPath=%s", bandPath), e);
				return;
			}

			int sourcePort = rawPacket.getSourcePort();
			int destPort = rawPacket.getDestPort();
			// Template state is looked up by the band path together with the packet's source and
			// destination ports.
			final ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(bandPath, sourcePort, destPort);

			final Collection<DataRecord> dataRecords = flowPacket.getFlowRecords(exporterTemplateCache, templateFilter, null,
					bandPath, rawPacket.getTimeMillis(), PACKET_ERROR_HANDLER);

			for (final DataRecord dataObject : dataRecords) {
				// Null records are skipped because the rank processor rejects null data.
				if (dataObject != null) {
					forwarder.accept(dataObject);
				}
			}
		};
	}

	/**
	 * Never throws for bad input: a null record or a failed serial conversion yields two nulls,
	 * and the interface name is null in every case.
	 */
	protected static DeviceSerialAndInterfaceName extractDeviceSerialAndInterfaceName(final DataRecord dataRecord) {
		if (dataRecord == null) {
			return new DeviceSerialAndInterfaceName(null, null);
		} else {
			try {
				return new DeviceSerialAndInterfaceName(dataRecord.getExporterId().toDeviceSerial(), null);
			} catch (InvalidDataException e) {
				// The exporter id appears in the message so the device that failed to convert can
				// be found.
				PACKET_ERROR_HANDLER.handleError(String.format("error in getting deviceSerial for exporter=%s", dataRecord.getExporterId()), e);
				return new DeviceSerialAndInterfaceName(null, null);
			}
		}
	}
}
