/*
 * Collects NBAR application id-to-name mappings from options records and passes them to the
 * application name extraction service. The constructor builds an extractor that keeps only options
 * records whose templates carry both the application id and application name fields. accept runs a
 * batch of raw packets through that extractor, reads the id/name pair from each record and
 * forwards it, so records later in the batch are passed on after earlier ones.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredEquivalentFieldsTemplateFilter;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

public class NbarMappingsUpdateProcessor
        implements Consumer<List<RawFlowPacket>>
{
    private final ApplicationNameExtractionService applicationNameExtractionService;
    /**
     * Configured once for options records and the NBAR filter, and reused for every batch.
     */
    private final DataRecordExtractor optionsRecordExtractor;
    /**
     * Lets through only templates that contain both APPLICATION_ID and APPLICATION_NAME, so
     * extracted records can supply both values.
     */
    private static final TemplateFilter NBAR_APPLICATION_TEMPLATE_FILTER = new RequiredEquivalentFieldsTemplateFilter(SnmpInfoElements.APPLICATION_ID.getId(), SnmpInfoElements.APPLICATION_NAME.getId());
    private static final Extractor<DataRecord, ByteBuffer> APPLICATION_ID = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_ID);
    private static final Extractor<DataRecord, String> APPLICATION_NAME = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME);
    /**
     * Combines the id and name extractors into one pair per record; accept treats a null result as
     * a record without a usable mapping.
     */
    private static final Extractor<DataRecord, ImmutablePair<ByteBuffer, String>> APPLICATION_ID_NAME = Extractor.pair(APPLICATION_ID, APPLICATION_NAME);
    
    public NbarMappingsUpdateProcessor(ApplicationNameExtractionService applicationNameExtractionService, ExporterPacketErrorHandler errorHandler)
    {
        ValidationUtils.checkNull(applicationNameExtractionService);
        ValidationUtils.checkNull(errorHandler);
        
        this.applicationNameExtractionService = applicationNameExtractionService;
        this.optionsRecordExtractor = new DataRecordExtractor(errorHandler, EnumSet.of(StructureType.OPTIONS_RECORD), NBAR_APPLICATION_TEMPLATE_FILTER);
    }
    
    @Override
    public void accept(List<RawFlowPacket> packets)
    {
        ValidationUtils.checkNull(packets);
        
        // Decodes all packets in the batch and returns only the options records that passed the
        // NBAR template filter.
        List<DataRecord> records = this.optionsRecordExtractor.apply(packets);
        for (DataRecord dataRecord : records)
        {
            ImmutablePair<ByteBuffer, String> pair = (ImmutablePair)APPLICATION_ID_NAME.extract(dataRecord);
            // Records without a pair are skipped rather than failing the batch; every non-null
            // pair is forwarded, duplicates included.
            if (pair != null) {
                this.applicationNameExtractionService.updateNbarMappings(pair.getFirst(), pair.getSecond());
            }
        }
    }
}
