/*
 * Builds the named field extractors that turn a flow DataRecord into an Avro GenericRecord for
 * analytics storage. The Avro schema is parsed from a classpath resource when the class loads. A
 * fixed map of extractors that need no lookups is built next and reused for the shared AVRO_RECORD
 * extractor. extractAvroRecordWithLookups copies that map, adds columns that depend on country,
 * interface, WAN, application and site resolvers, and wraps the result in a new
 * AvroRecordExtractor with the same schema.
 */
package com.melritix.lanet.server.core.tech.flow.analytics;

import static com.melritix.commons.collection.CollectionUtils.toOrderedImmutableMap;
import static com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors.*;
import static com.melritix.lanet.server.core.tech.flow.extractor.DataRecordApplicationExtractors.extractCombinedApplicationNameWithUpdate;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.server.core.tech.flow.extractor.AvroRecordExtractor;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Analytics-specific {@link Extractor}s for the flow analytics storage system. The static extractors do not depend on
 * external lookups. Any extractor that needs a lookup is created via a {@code *WithLookups()} method.
 */
public final class AnalyticsExtractors {

    /**
     * The resource name is relative, so Class.getResourceAsStream looks for it in this class's
     * package directory on the classpath.
     */
    private static final String AVRO_SCHEMA_RESOURCE = "schema.avro";
    /**
     * Shared by both Avro extractors built here and by callers that need the record layout, such
     * as a Parquet writer.
     */
    public static final Schema AVRO_SCHEMA;
    static {
        // Any failure, including a missing resource, is rethrown unchecked; inside a static
        // initializer this becomes an ExceptionInInitializerError and the class cannot be used.
        try {
            AVRO_SCHEMA = new Schema.Parser().parse(AnalyticsExtractors.class.getResourceAsStream(AVRO_SCHEMA_RESOURCE));
        } catch (Exception e) {
            throw new RuntimeException("failed to load schema: " + AVRO_SCHEMA_RESOURCE, e);
        }
    }

    // extractors that have no other dependencies
    public static final Map<String, Extractor<? super DataRecord, ? extends Object>> STATIC_EXTRACTORS;
    static {
        // Keys are output field names paired with extractors that read the record alone. raw_time
        // and ts both use TIME_MILLIS, so the two fields always carry the same value. Entries are
        // listed in a fixed order, and the lookup map made later starts from this one.
        STATIC_EXTRACTORS = toOrderedImmutableMap(new ImmutablePair[] {
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("exporter_id", EXPORTER_ID_FROM_RECORD_AS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("flow_version", FLOW_VERSION_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("raw_time", TIME_MILLIS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("ts", TIME_MILLIS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("date", TIME_DAYS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("src_ip_addr", SOURCE_IP_ADDRESS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dst_ip_addr", DEST_IP_ADDRESS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("src_port", SOURCE_PORT_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dst_port", DEST_PORT_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("direction", FLOW_DIRECTION_LABEL),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dscp", DSCP_LABEL),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("protocol", STANDARD_PROTOCOL_LABEL),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("in_if", IN_INTERFACE_INDEX_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("out_if", OUT_INTERFACE_INDEX_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("tcp_flags", TCP_FLAGS_LABEL),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("packets", PACKETS_SIGNED_TRUNCATED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("bytes", BYTES_SIGNED_TRUNCATED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("bit_rate", BIT_RATE_PER_SECOND),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("packet_rate", PACKET_RATE_PER_SECOND),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("flow_start_time", FLOW_START_TIME_MILLIS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("flow_end_time", FLOW_END_TIME_MILLIS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("duration", FLOW_DURATION_MILLIS),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("src_mac", SOURCE_MAC_ADDRESS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dst_mac", DEST_MAC_ADDRESS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("src_as", SOURCE_AS_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dst_as", DEST_AS_SIGNED),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("src_mask", SOURCE_MASK),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("dst_mask", DEST_MASK),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("rtp_ssrc", RTP_SSRC),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("next_hop_address", NEXT_HOP_IP_ADDRESS_STRING),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("ia_jitter_min", INTERARRIVAL_JITTER_MIN_MICRO),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("ia_jitter_max", INTERARRIVAL_JITTER_MAX_MICRO),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("ia_jitter_mean", INTERARRIVAL_JITTER_MEAN_MICRO),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("loss_event_count", LOSS_EVENT_COUNT),
                new ImmutablePair<String, Extractor<? super DataRecord, ?>>("round_trip_time", ROUND_TRIP_TIME_MILLIS)});
    }

    // Avro record built from the static extractors only
    public static final Extractor<DataRecord, GenericRecord> AVRO_RECORD = new AvroRecordExtractor<>(AVRO_SCHEMA,
            STATIC_EXTRACTORS);

    /**
     * Returns the static extractors plus the lookup-based columns, in one frozen map built fresh
     * on every call. The resolver objects are captured by the extractors, so they must stay usable
     * for as long as the returned map is used.
     */
    private static Map<String, Extractor<? super DataRecord, ? extends Object>> makeExtractorsWithLookups(
            CountryLookup countryLookup, InterfaceInfoLookup interfaceInfoLookup,
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationManager dynamicCustomApplicationManager,
            PortAssignmentsManager portAssignmentsManager,
            Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor, SiteResolver siteResolver,
            WanInterfaceResolver wanInterfaceResolver) {

        // A missing collaborator fails here, when the map is built, rather than later on the first
        // record.
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(interfaceInfoLookup);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(wanInterfaceResolver);

        // The builder is seeded with every static entry, so the lookup columns below are added
        // after the static ones.
        ImmutableMapBuilder<String, Extractor<? super DataRecord, ? extends Object>> extractorMap = new ImmutableMapBuilder<>(
                STATIC_EXTRACTORS, true);

        // Country names for the source and destination addresses both come from the same
        // CountryLookup.
        extractorMap.put("src_country", extractSourceCountryName(countryLookup));
        extractorMap.put("dst_country", extractDestCountryName(countryLookup));

        // Interface names use InterfaceInfoLookup, while the WAN flags come from the separate
        // WanInterfaceResolver.
        extractorMap.put("in_if_name", extractInInterfaceName(interfaceInfoLookup));
        extractorMap.put("out_if_name", extractOutInterfaceName(interfaceInfoLookup));
        extractorMap.put("in_if_wan", extractInInterfaceIsWan(wanInterfaceResolver));
        extractorMap.put("out_if_wan", extractOutInterfaceIsWan(wanInterfaceResolver));

        // extract the combined application name for the record
        extractorMap.put("application_name", extractCombinedApplicationNameWithUpdate(customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationManager, portAssignmentsManager,
                nbarNameExtractor));

        // Source and destination site names both resolve through the one SiteResolver.
        extractorMap.put("src_site", extractSourceSiteName(siteResolver));
        extractorMap.put("dst_site", extractDestSiteName(siteResolver));

        // Freezing ends changes to the map, so the extractor set stays fixed once it is handed to
        // the Avro extractor.
        return extractorMap.freeze();
    }

    /**
     * Creates a new Avro extractor each time it is called; nothing is cached between calls. The
     * schema is the same one used by AVRO_RECORD, so both extractors write records with the same
     * layout.
     */
    public static final Extractor<DataRecord, GenericRecord> extractAvroRecordWithLookups(
            CountryLookup countryLookup, InterfaceInfoLookup interfaceInfoLookup,
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationManager dynamicCustomApplicationManager,
            PortAssignmentsManager portAssignmentsManager,
            Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor, SiteResolver siteResolver,
            WanInterfaceResolver wanInterfaceResolver) {

        // These checks run before the map is built; makeExtractorsWithLookups repeats them and
        // also checks interfaceInfoLookup.
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(wanInterfaceResolver);

        return new AvroRecordExtractor<>(AVRO_SCHEMA, makeExtractorsWithLookups(countryLookup, interfaceInfoLookup,
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationManager,
                portAssignmentsManager, nbarNameExtractor, siteResolver, wanInterfaceResolver));
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private AnalyticsExtractors() {
    }
}
