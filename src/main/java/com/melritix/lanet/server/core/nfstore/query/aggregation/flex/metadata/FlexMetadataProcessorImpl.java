/*
 * Collects templates in a plain HashSet and the two flags in plain booleans, then on demand
 * classifies each template field's IPFIX info element as drilldown (identifier semantics) or
 * aggregate (default, quantity, counters, flags, list). Every mutating call sets the cached
 * metadata to null, and getMetadata rebuilds only while it is null. aggregate accepts only another
 * instance of this class. processSingleFlow runs one record through a throwaway processor to get
 * its metadata directly.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single-threaded variant that caches the derived metadata until new templates or flag updates arrive.
 */
public class FlexMetadataProcessorImpl implements FlexMetadataProcessor {

    // == Logger =======================================================================================================
    private static final Logger LOGGER = LogManager.getLogger();

    // == Constants ====================================================================================================
    private static final List<InfoElementSemantics> DRILLDOWN_SEMANTICS = Arrays.asList(
            InfoElementSemantics.IDENTIFIER
    );

    /**
     * Semantics that put an element in the aggregate set, consulted only after the drilldown check
     * has failed.
     */
    private static final List<InfoElementSemantics> AGGREGATE_SEMANTICS = Arrays.asList(
            InfoElementSemantics.DEFAULT,
            InfoElementSemantics.QUANTITY,
            InfoElementSemantics.TOTAL_COUNTER,
            InfoElementSemantics.DELTA_COUNTER,
            InfoElementSemantics.FLAGS,
            InfoElementSemantics.LIST
    );

    // == Attributes ===================================================================================================
    private final Set<BareTemplate> unprocessedTemplates;
    private boolean flowsSampled;
    private boolean samplerMultiplierUsed;
    /**
     * Null means not yet computed or outdated; postProcess fills it and every mutator clears it.
     */
    private FlexMetadata metadata;

    // == Constructor ==================================================================================================
    public FlexMetadataProcessorImpl() {
        this.unprocessedTemplates = new HashSet<>();
    }


    // == Public - Interface FlexMetadataProcessor ===================================================================================================
    @Override
    public void process(final BareTemplate bareTemplate) {
        try {
            unprocessedTemplates.add(bareTemplate);
            // The cache is cleared even when the template was already present, which only costs
            // one extra rebuild.
            this.metadata = null;
        } catch (Exception e) {
            LOGGER.error("An unexpected error occurred processing metadata!", e);
        }
    }

    @Override
    public void aggregate(final FlexMetadataProcessor processor) {
        // Other implementations and null are ignored entirely, and the cache stays as it was.
        if (!(processor instanceof FlexMetadataProcessorImpl))
            return;

        this.unprocessedTemplates.addAll(((FlexMetadataProcessorImpl) processor).unprocessedTemplates);
        // Routed through the update methods, so the other processor's false never clears a true
        // here.
        updateFlowsSampled(((FlexMetadataProcessorImpl) processor).flowsSampled);
        updateSamplerMultiplierUsed(((FlexMetadataProcessorImpl) processor).samplerMultiplierUsed);
        this.metadata = null;
    }

    /**
     * Generates and caches metadata from the processed templates.
     */
    private FlexMetadata postProcess() {
        Set<InfoElement<?>> drilldownInfoElements = new HashSet<>();
        Set<InfoElement<?>> pivotInfoElements = new HashSet<>();

        for (final BareTemplate bareTemplate : unprocessedTemplates) {

            for (final InfoElementId infoElementId : bareTemplate.getInfoElementIds()) {
                // Ids are translated to IPFIX numbering so that v9 and IPFIX templates resolve
                // against the same element map; ids with no known element are skipped below.
                InfoElementId ipfixInfoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId);
                InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(ipfixInfoElementId);

                if (infoElement != null) {
                    // Drilldown takes precedence: a QUANTITY element fails this check and goes to
                    // the aggregate set, while an IDENTIFIER element is added here and never
                    // reaches the aggregate set.
                    if (!handleSemantic(infoElement, drilldownInfoElements, DRILLDOWN_SEMANTICS)) {
                        handleSemantic(infoElement, pivotInfoElements, AGGREGATE_SEMANTICS);
                    }
                }
            }
        }

        // Stored as the cache as well as returned, so later getMetadata calls reuse it until a
        // mutator runs.
        this.metadata = new FlexMetadata(
                drilldownInfoElements.stream().map(InfoElement::getId).collect(ImmutableCollectors.toImmutableSet()),
                pivotInfoElements.stream().map(InfoElement::getId).collect(ImmutableCollectors.toImmutableSet()),
                this.flowsSampled,
                this.samplerMultiplierUsed);

        return this.metadata;
    }

    @Override
    public FlexMetadata getMetadata() {
        // Returns the cached result until process, aggregate or a flag update clears it.
        if (this.metadata != null) {
            return this.metadata;
        } else {
            return postProcess();
        }
    }

    @Override
    public void updateFlowsSampled(final boolean flowsSampled) {
        // OR keeps a true once seen: true then false leaves the flag true, yet the cache is
        // cleared even when the value did not change.
        this.flowsSampled |= flowsSampled;
        this.metadata = null;
    }

    @Override
    public void updateSamplerMultiplierUsed(final boolean samplerMultiplierUsed) {
        this.samplerMultiplierUsed |= samplerMultiplierUsed;
        this.metadata = null;
    }

    /**
     * Builds a fresh processor, feeds it the record's template and calls postProcess directly,
     * skipping the cache check that would be empty anyway.
     */
    public static FlexMetadata processSingleFlow(final FlexDataRecord flexDataRecord) {
        FlexMetadataProcessorImpl processor = new FlexMetadataProcessorImpl();
        processor.process(flexDataRecord);
        return processor.postProcess();
    }

    // == Private ======================================================================================================
    private static boolean handleSemantic(final InfoElement<?> infoElement, final Set<InfoElement<?>> infoElements, final List<InfoElementSemantics> supportedSemantics) {
        // The add runs only when the semantics match, and returns true only for a newly added
        // element, so an element already in the set yields false.
        return supportedSemantics.contains(infoElement.getSemantics()) && infoElements.add(infoElement);
    }
}
