package com.melritix.lanet.server.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.ApplicationSourceType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordInfoElementExtractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.Serializable;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Extractors for extracting application data from flow flex data records
 *
 */
public final class FlexDataRecordApplicationExtractors {

    /**
     * An unknown application derived from NBAR
     */
    public static final DerivedApplication UNKNOWN_NBAR_APPLICATION
        = new DerivedApplication("unknown", ApplicationSourceType.NBAR);


    /**
     * Extractor to extract the application name from the flex data record
     */
    public static final PortableExtractor<FlexDataRecord, String> APPLICATION_NAME =
            extractInfoElement(SnmpInfoElements.APPLICATION_NAME)
            .optimize();


    /**
     * Extractor to extract an unknown application as derived from NBAR from the flex data record
     */
    public static final PortableExtractor<FlexDataRecord, DerivedApplication> UNKNOWN_APPLICATION =
            PortableExtractor.<FlexDataRecord, DerivedApplication>extractValue(UNKNOWN_NBAR_APPLICATION)
            .optimize();


    /**
     * Extracting the data record from the flex data record
     */
    public static final PortableExtractor<FlexDataRecord, DataRecord> DATA_RECORD =
            PortableExtractor.extractOrNull(
                    (SerializableFunction<FlexDataRecord, DataRecord> & Serializable)
                    FlexDataRecord::getDataRecord,
                    FunctionIdentities.FLEX_DATA_RECORD_GET_DATA_RECORD
                    )
            .optimize();


    /**
     * Extracting the exporter ID from the flex data record
     */
    public static final PortableExtractor<FlexDataRecord, ExporterId> EXPORTER_ID =
            PortableExtractor.extractOrNull(
                    (SerializableFunction<FlexDataRecord, ExporterId> & Serializable)
                    FlexDataRecord::getExporterId,
                    FunctionIdentities.FLEX_DATA_RECORD_GET_EXPORTER_ID
                    )
            .optimize();


    /**
     * Function identities
     *
     */
    private enum FunctionIdentities {

        /**
         * An orElseNull function to extract the projected application name from the flex data record
         */
        PROJECTED_APPLICATION_NAME,

        /**
         * Get the data record from the flex data record
         */
        FLEX_DATA_RECORD_GET_DATA_RECORD,

        /**
         * Get the exporter ID from the flex data record
         */
        FLEX_DATA_RECORD_GET_EXPORTER_ID,

        /**
         * Filter function for checking overlay session ID values
         */
        IS_VALID_OVERLAY_SESSION_ID

    } // end of enum FunctionIdentities


    /**
     * Filter function for checking overlay session ID values
     */
    public static final PortableExtractor<UnsignedInteger, Boolean> IS_VALID_OVERLAY_SESSION_ID =
            PortableExtractor.extractOrNull(
                    (SerializableFunction<UnsignedInteger, Boolean> & Serializable)
                    value -> value.intValue() != 0,
                    FunctionIdentities.IS_VALID_OVERLAY_SESSION_ID
            )
            .optimize();


    /**
     * Extracts overlay session ID from the input or output element, skipping values of 0.
     */
    public static final PortableExtractor<FlexDataRecord, UnsignedInteger> OVERLAY_SESSION_ID =
            PortableExtractor.firstSuccessful(
                    extractInfoElement(SnmpInfoElements.OVERLAY_SESSION_ID_INPUT).filterAccept(IS_VALID_OVERLAY_SESSION_ID),
                    extractInfoElement(SnmpInfoElements.OVERLAY_SESSION_ID_OUTPUT).filterAccept(IS_VALID_OVERLAY_SESSION_ID)
            )
            .optimize();



    /**
     * Extracts the projected application name based on the application projections on the application projection. The
     * returned application names are not filtered or change based on the application projection filter but simply safely
     * extracts the projected application name.
     *
     * @param applicationProjectionFilter non-null application projection filter
     * @return non-null extractor
     */
    public static final PortableExtractor<FlexDataRecord, String> extractProjectedApplicationName(
            final ApplicationProjectionFilter applicationProjectionFilter) {
        // Fails at construction time rather than later, when the lambda first runs on a record.
        ValidationUtils.checkNull(applicationProjectionFilter);
        // The lambda captures the filter, so the extractor keeps the filter it was built with. A
        // record with no projection yields null rather than an exception.
        return PortableExtractor.extractOrNull(
                (SerializableFunction<FlexDataRecord, String> & Serializable)
                fdr -> applicationProjectionFilter.getProjectedApplication(fdr),
                FunctionIdentities.PROJECTED_APPLICATION_NAME
        );
    }

    /**
     * Extract projected applications
     *
     * @param applicationProjectionFilter a non-null application projection filter
     * @return non-null Extractor that extracts a derived application from a FlexDataRecord that was in the projected filter
     */
    public static final PortableExtractor<FlexDataRecord, DerivedApplication> extractProjectedApplication(
            final ApplicationProjectionFilter applicationProjectionFilter) {
        // Checked here as well so a null filter is rejected before the name extractor is built.
        ValidationUtils.checkNull(applicationProjectionFilter);

        // Every projected name is tagged with the NBAR source type, whatever produced the
        // projection.
        return extractProjectedApplicationName(applicationProjectionFilter)
                    .andThen(DataRecordExtractors
                            .applicationNameToDerivedApplication(ApplicationSourceType.NBAR));
    }

    /**
     * Extract the combined application and combined application name for the data record
     *
     * @param customApplicationResolver    a non-null custom application resolver
     * @param viptelaDpiApplicationResolver    a non-null viptela DPI application resolver
     * @param dynamicCustomApplicationResolver   non-null dynamic custom application manager.
     * @param portAssignmentsManager           non-null port assignments manager
     * @param combinedNbarIdToNameMap          A non-null map of combined the NBAR application id as bytes to the
     *                                         NBAR application name
     * @param applicationProjectionFilter an optional application projection filter
     * @return non-null Extractor to return the combined application or combined application extracted from
     *         the data record. Returns the unknown NBAR application if no application was able to be derived
     */
    public static final Extractor<FlexDataRecord, DerivedApplication> extractCombinedApplication(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Map<ByteBuffer, String> combinedNbarIdToNameMap,
            ApplicationProjectionFilter applicationProjectionFilter) {

        // Only the second element of the pair, the NBAR id bytes, keys the lookup; the exporter id
        // is ignored. The same id therefore gets the same name from every exporter. An id missing
        // from the map gives null.
        final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor =
                Extractor.extractOrNull(
                        exporterIdAppId -> combinedNbarIdToNameMap.get(exporterIdAppId.getSecond())
                );

        // Passes a null callback, so this variant never reports derived applications back to a
        // dynamic application manager.
        return extractCombinedApplication(customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, nbarNameExtractor, applicationProjectionFilter, null);
    }

    /**
     * Extract the combined application and combined application name for the data record
     *
     * @param customApplicationResolver      a non-null custom application resolver
     * @param viptelaDpiApplicationResolver  a non-null viptela DPI application resolver
     * @param dynamicCustomApplicationResolver   non-null dynamic custom applications manager
     * @param portAssignmentsManager         non-null port assignments manager
     * @param combinedNbarIdToNameMap        A non-null map of combined the NBAR application id as bytes to the
     *                                       NBAR application name
     * @param applicationProjectionFilter an optional application projection filter
     * @return non-null Extractor to return the application name from the record or the combined application name
     *         extracted from the data record. Falls back to the unknown NBAR application name
     */
    public static final Extractor<FlexDataRecord, String> extractCombinedApplicationAsName(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Map<ByteBuffer, String> combinedNbarIdToNameMap,
            ApplicationProjectionFilter applicationProjectionFilter) {

        // A name stored on the record wins over any derived name. The second branch never comes up
        // empty, because the combined extractor ends in the unknown NBAR application, whose name
        // is "unknown".
        return Extractor.firstSuccessful(
            APPLICATION_NAME,
            extractCombinedApplication(customApplicationResolver,
                    viptelaDpiApplicationResolver,
                    dynamicCustomApplicationResolver, portAssignmentsManager,
                    combinedNbarIdToNameMap, applicationProjectionFilter)
                .andThen(Extractor.extractOrNull(DerivedApplication::getName))
        );
    }

    /**
     * Extract the combined application and combined application name for the data record
     *
     * @param customApplicationResolver a non-null custom application resolver
     * @param viptelaDpiApplicationResolver    a non-null viptela DPI application resolver
     * @param dynamicCustomApplicationResolver non-null dynamic custom application manager.
     * @param portAssignmentsManager           non-null port assignments manager
     * @param nbarNameExtractor the NBAR exporter ID and NBAR id as bytes pair to the NBAR name
     * @param projectionFilter an optional application projection filter
     * @return non-null Extractor to return the combined application or combined application extracted from
     *         the data record. Returns the unknown NBAR application if no application was able to be derived
     */
    public static final Extractor<FlexDataRecord, DerivedApplication> extractCombinedApplication(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
            ApplicationProjectionFilter projectionFilter) {

        // Same as the full variant with a null update callback.
        return extractCombinedApplication(customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, nbarNameExtractor, projectionFilter, null);
    }

    /**
     * Extract the combined application and combined application name for the data record
     *
     * @param customApplicationResolver        a non-null custom application resolver
     * @param viptelaDpiApplicationResolver    a non-null viptela DPI application resolver
     * @param dynamicCustomApplicationResolver non-null dynamic custom application manager.
     * @param portAssignmentsManager           non-null port assignments manager
     * @param nbarNameExtractor                the NBAR exporter ID and NBAR id as bytes pair to the NBAR name
     * @param projectionFilter                 an optional application projection filter
     * @param dynamicApplicationUpdateCallback A Optional callback function that is called on custom application
     *                                         update. All of the reference parameters to this function can be stored
     *                                         as they are immutable.
     * @return non-null Extractor to return the combined application or combined application extracted from the data
     * record. Returns the unknown NBAR application if no application was able to be derived
     */
    public static final Extractor<FlexDataRecord, DerivedApplication> extractCombinedApplication(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationResolver dynamicCustomApplicationResolver,
            PortAssignmentsManager portAssignmentsManager,
            Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
            ApplicationProjectionFilter projectionFilter,
            BiConsumer<IpAddressPort, DerivedApplication> dynamicApplicationUpdateCallback) {

        // The projection filter and the update callback are optional and deliberately not checked;
        // null is handled for each below.
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nbarNameExtractor);

        // Without a projection filter, a null-yielding extractor keeps the same three-step chain,
        // so the data record step still runs.
        final Extractor<FlexDataRecord, DerivedApplication> projectedExtractor =
                projectionFilter != null ? extractProjectedApplication(projectionFilter)
                                         : Extractor.extractNull();

        // Precedence is an explicit application match on the record first, then the projection,
        // then the application derived from the inner data record. The final fallback means
        // callers never get null.
        return Extractor.firstSuccessful(
                    FlexDataRecordExtractors.APPLICATION_MATCH_NAME,
                    projectedExtractor,
                    DATA_RECORD
                        .compose(DataRecordApplicationExtractors
                                .extractCombinedApplication(customApplicationResolver,
                                    viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager,
                                    nbarNameExtractor, dynamicApplicationUpdateCallback))
                )
                .orElseValue(UNKNOWN_NBAR_APPLICATION);
    }

    /**
     * Extract the combined application and combined application name for the data record
     *
     * @param customApplicationResolver a non-null custom application manager
     * @param viptelaDpiApplicationResolver    a non-null viptela DPI application resolver
     * @param dynamicCustomApplicationManager  non-null dynamic custom application manager.
     * @param portAssignmentsManager           non-null port assignments manager
     * @param nbarNameExtractor the NBAR exporter ID and NBAR id as bytes pair to the NBAR name
     * @param projectionFilter the optional application projection filter
     * @return non-null Extractor to return the combined application or combined application extracted from
     *         the data record. Returns the unknown NBAR application if no application was able to be derived
     */
    public static final Extractor<FlexDataRecord, DerivedApplication> extractCombinedApplicationWithUpdate(
            CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            DynamicCustomApplicationManager dynamicCustomApplicationManager,
            PortAssignmentsManager portAssignmentsManager,
            Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
            ApplicationProjectionFilter projectionFilter) {

        // The manager is passed both as the resolver and as the target of the callback. Each
        // derived application is stored under its address and port, keyed by the application's
        // name.
        return extractCombinedApplication(customApplicationResolver, viptelaDpiApplicationResolver,
                dynamicCustomApplicationManager, portAssignmentsManager, nbarNameExtractor, projectionFilter,
                (addressPort, application) ->
                    dynamicCustomApplicationManager.addOrUpdate(
                        addressPort.getAddress(),
                        addressPort.getPort(),
                        application.getName()
                    )
                );
    }


    /**
     * Extract an info element from the data record
     *
     * @param infoElement the info element to extract from the execution context
     * @param <T>         the value type of the info element
     * @return a non null extractor
     */
    public static <T> PortableExtractor<FlexDataRecord, T> extractInfoElement(InfoElement<T> infoElement) {
        // Raw cast: the info element's value type is trusted to be T. A mismatch surfaces as a
        // ClassCastException where the value is used, not here.
        return (PortableExtractor) new FlexDataRecordInfoElementExtractor(infoElement);
    }

    /**
     * Extracts the tunnel TLOC table from the overlay session id and exporter id.
     * @param exporterIdTlocTableMap map of exporter to overlay session to tunnel TLOC table.
     * @return extractor
     */
    public static PortableExtractor<FlexDataRecord, TunnelTlocTable> extractTunnelTlocTable(
            final Map<ExporterId,
                    Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap) {
        // The map is used as given at extraction time and is not copied here.
        ValidationUtils.checkNull(exporterIdTlocTableMap);
        // Two-level lookup: the exporter picks an inner map, and the overlay session id picks the
        // table from it. Example: exporter E maps to {5 → T}; with input session id 0 and output
        // id 5, the 0 is skipped and T is returned.
        return PortableExtractor.pair(
                EXPORTER_ID.andThen(GeneralExtractors.mapGet(exporterIdTlocTableMap) ),
                OVERLAY_SESSION_ID
            ).andThen( GeneralExtractors.<UnsignedInteger, TunnelTlocTable>pairMapGet());
    }
}
