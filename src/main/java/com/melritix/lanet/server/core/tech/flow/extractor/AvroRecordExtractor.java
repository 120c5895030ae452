/*
 * Builds an Avro GenericRecord from a source object by running one extractor per field name and
 * storing each result under that name. The schema and the field-to-extractor map are fixed at
 * construction, and each extract call fills a new record of that schema.
 */
package com.melritix.lanet.server.core.tech.flow.extractor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

public final class AvroRecordExtractor<S> extends Extractor<S, GenericRecord> {

    private final Schema schema;
    /**
     * Keys are schema field names; a schema field with no entry here is left unset in every record
     * built.
     */
    private final Map<String, Extractor<? super S, ? extends Object>> fieldExtractors;

    public AvroRecordExtractor(Schema schema, Map<String, Extractor<? super S, ? extends Object>> fieldExtractors) {
        if (schema == null) {
            throw new IllegalArgumentException("schema is null");
        }
        if (fieldExtractors == null) {
            throw new IllegalArgumentException("fieldExtractors is null");
        }
        this.schema = schema;
        this.fieldExtractors = CollectionUtils.toImmutableMap(fieldExtractors);
    }

    @Override
    public GenericRecord extract(S source) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        // A new record per call, so records returned earlier are never changed by later
        // extractions.
        GenericRecord record = new GenericData.Record(this.schema);
        for (Map.Entry<String, Extractor<? super S, ? extends Object>> entry : this.fieldExtractors.entrySet()) {
            Extractor<? super S, ? extends Object> extractor = entry.getValue();
            // Avro's GenericData.Record.put by name throws an AvroRuntimeException for a name that
            // is not a field of the schema, so every key must match a field.
            record.put(entry.getKey(), extractor.extract(source));
        }
        return record;
    }

}
