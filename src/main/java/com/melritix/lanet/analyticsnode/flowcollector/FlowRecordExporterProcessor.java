/*
 * Decodes each raw flow packet using per-exporter template state and routes the resulting data
 * records. Flow records go to the exporter. Other records that yield an application id and name
 * feed the per-exporter NBAR name cache. accept picks an error handler for the packet's band path,
 * interprets the bytes, and chooses a template cache keyed by band path and both ports. It then
 * hands this object to processPacket as the record callback. Template records and templates arrive
 * at their callbacks but need no action here. The template cache lives in this instance and is
 * shared by every packet it accepts.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredEquivalentFieldsTemplateFilter;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlowRecordExporterProcessor implements Consumer<RawFlowPacket>, FlowPacketProcessor
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These structure types are the ones passed to processPacket, limited to flow records and
     * options records.
     */
    private static final Set<StructureType> PROCESS_STRUCTURE_TYPES = CollectionUtils.toImmutableSet(
            StructureType.FLOW_RECORD,
            StructureType.OPTIONS_RECORD);

    /**
     * This filter is built from the element ids of application id and application name.
     */
    private static final TemplateFilter NBAR_APPLICATION_TEMPLATE_FILTER = new RequiredEquivalentFieldsTemplateFilter(
            SnmpInfoElements.APPLICATION_ID.getId(),
            SnmpInfoElements.APPLICATION_NAME.getId());

    /**
     * A template is accepted when either test passes. The intersection cast makes the method
     * reference serializable as well as a TemplateFilter.
     */
    private static final TemplateFilter TEMPLATE_FILTER = new OrTemplateFilter(
            (TemplateFilter & Serializable) BareTemplate::isFlowTemplate,
            NBAR_APPLICATION_TEMPLATE_FILTER);

    /**
     * Template state is kept across calls to accept, because data sets refer to templates
     * announced in earlier packets.
     */
    private final TemplateCache templateCache = new TemplateCache();
    private final FlowRecordExporter exporter;
    private final NbarApplicationNameCache nbarAppNameCache;
    private final ExporterPacketErrorHandler errorHandler;

    private static final Extractor<DataRecord, ByteBuffer> APPLICATION_ID = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_ID);
    private static final Extractor<DataRecord, String> APPLICATION_NAME = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME);
    /**
     * Reads id and name together as one pair, so both values come from the same record.
     */
    private static final Extractor<DataRecord, ImmutablePair<ByteBuffer, String>> APPLICATION_ID_NAME = Extractor.pair(APPLICATION_ID, APPLICATION_NAME);

    public FlowRecordExporterProcessor(FlowRecordExporter exporter, NbarApplicationNameCache nbarAppNameCache, ExporterPacketErrorHandler errorHandler)
    {
        // Null collaborators are rejected at construction, so later calls use the fields without
        // checks.
        ValidationUtils.checkNull(exporter);
        ValidationUtils.checkNull(nbarAppNameCache);
        ValidationUtils.checkNull(errorHandler);

        this.exporter = exporter;
        this.nbarAppNameCache = nbarAppNameCache;
        this.errorHandler = errorHandler;
    }

    @Override
    public void accept(RawFlowPacket packet)
    {
        try
        {
            BandPath<String, ExporterId> bandPath = packet.getBandPath();
            // The handler is chosen per band path, so decode problems are reported against the
            // packet's own source.
            PacketErrorHandler errorHandler = this.errorHandler.getErrorHandler(bandPath);
            FlowPacket fp = FlowPackets.interpret(packet.getPacketData(), errorHandler);
            // The cache is keyed by band path plus source and destination ports, so separate
            // streams from one band path keep separate templates.
            ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(packet.getBandPath(), packet.getSourcePort(), packet.getDestPort());
            // Passes this object as the processor, along with the packet's capture time and the
            // same error handler used for interpretation.
            fp.processPacket(this, PROCESS_STRUCTURE_TYPES, exporterTemplateCache, TEMPLATE_FILTER, null, bandPath, packet.getTimeMillis(), errorHandler);
        }
        catch (Exception e)
        {
            // Any failure in decoding or processing is rethrown unchecked with the original as its
            // cause, so the caller of accept sees it.
            throw new RuntimeException("", e);
        }
    }

    @Override
    public void processDataRecord(DataRecord dataRecord)
    {
        // Flow records are exported. Every other record is only tried as an NBAR id-to-name
        // mapping and is never exported.
        if (dataRecord.isFlowRecord())
        {
            exporter.export(dataRecord);
        }
        else
        {
            tryExtractNbarRecord(dataRecord);
        }
    }

    @Override
    public void processTemplateRecord(TemplateRecord templateRecord)
    {
    }

    @Override
    public void processTemplate(Template template)
    {
    }

    /**
     * Errors while reading or caching the mapping are logged and swallowed, so one bad record does
     * not abort processing of the rest of the packet.
     */
    private void tryExtractNbarRecord(DataRecord record)
    {
        try
        {
            ExporterId exporterId = record.getExporterId();
            ImmutablePair<ByteBuffer, String> appIdName = APPLICATION_ID_NAME.extract(record);
            // A null pair means there is nothing to cache, and the record is skipped.
            if (appIdName != null)
            {
                nbarAppNameCache.updateApplicationName(exporterId, appIdName.getFirst(), appIdName.getSecond());
            }
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }
    }
}
