package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * Read-only view of one parsed export packet. Methods taking a PacketErrorHandler report
 * recoverable problems to it instead of failing the whole packet.
 */
@Immutable
public interface FlowPacket {

    ImmutableByteBuffer getBuffer();

    int getHeaderLength();

    int getVersionId();

    FlowVersion getFlowVersion();

    int getSourceId();

    /**
     * Set is this package's flow set type, which is why processPacket spells out java.util.Set for
     * its structureTypes parameter.
     */
    Collection<? extends Set> getSets(PacketErrorHandler errorHandler);


    // FLOW TEMPLATE SOURCES

    Collection<TemplateSource> getFlowTemplateSources(PacketErrorHandler errorHandler);



    // OPTIONS TEMPLATE SOURCES

    Collection<TemplateSource> getOptionsTemplateSources(PacketErrorHandler errorHandler);



    // FLOW TEMPLATES

    /**
     * @param templateFilter may be null
     * @param errorHandler may be null
     * @return empty collection if no templates found.
     */
    Collection<Template> getFlowTemplates(TemplateFilter templateFilter, PacketErrorHandler errorHandler);


    // OPTIONS TEMPLATES

    /**
     * @param templateFilter may be null
     * @param errorHandler may be null
     * @return empty collection if no templates found.
     */
    Collection<Template> getOptionsTemplates(TemplateFilter templateFilter, PacketErrorHandler errorHandler);



    // PROCESS FLOW TEMPLATES / OPTIONS TEMPLATES

    /**
     * @param templateCache required
     * @param templateFilter may be null
     * @param errorHandler may be null
     */
    void processFlowTemplates(ExporterTemplateCache templateCache,
                              TemplateFilter templateFilter,
                              PacketErrorHandler errorHandler);

    /**
     * @param templateCache required
     * @param templateFilter may be null
     * @param errorHandler may be null
     */
    void processOptionsTemplates(ExporterTemplateCache templateCache,
                                 TemplateFilter templateFilter,
                                 PacketErrorHandler errorHandler);

    // PROCESS FLOW RECORDS / OPTIONS RECORDS

    Collection<DataRecord> getFlowRecords(ExporterTemplateCache templateCache,
                                          TemplateFilter templateFilter,
                                          RecordFilter recordFilter,
                                          BandPath<String, ExporterId> bandPath,
                                          long time,
                                          PacketErrorHandler errorHandler);

    /**
     * Record decoding depends on templates held in templateCache. Templates must be processed into
     * it first, possibly from an earlier packet of the same exporter.
     */
    Collection<DataRecord> getOptionsRecords(ExporterTemplateCache templateCache,
                                             TemplateFilter templateFilter,
                                             RecordFilter recordFilter,
                                             BandPath<String, ExporterId> bandPath, long time,
                                             PacketErrorHandler errorHandler);




    // PROCESS FLOW PACKET

    /**
     * Uses the provided processor to process the packet.  The remaining parameters are used
     * to filter which data is given off to the processor.
     *
     * @param structureTypes may be null
     * @param bandPath may be null
     * @param errorHandler may be null
     */
    void processPacket(FlowPacketProcessor processor,
                       java.util.Set<StructureType> structureTypes,
                       ExporterTemplateCache templateCache,
                       TemplateFilter templateFilter,
                       RecordFilter recordFilter,
                       BandPath<String, ExporterId> bandPath,
                       long time,
                       PacketErrorHandler errorHandler);

    // MATCHES

    boolean matches(TemplateFilter templateFilter,
                    ExporterTemplateCache templateCache,
                    PacketErrorHandler errorHandler);

    // GET STRUCTURE COUNT

    /**
     * Returns the structure count for the packet.  ExporterId may be null,
     * in which case null ExporterId will be returned in the structure count.
     *
     * @param templateCache required
     * @param exporterId may be null
     * @param errorHandler may be null
     */
    StructureCount getStructureCount(ExporterTemplateCache templateCache,
                                     ExporterId exporterId,
                                     PacketErrorHandler errorHandler);

}
