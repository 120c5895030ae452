/*
 * Collects templates in a concurrent set and the two flags in atomic booleans that only ever move
 * from false to true. getMetadata recomputes on every call, mapping each template field to its
 * IPFIX info element and sorting it by semantics into drilldown ids (identifier) or aggregate ids
 * (default, quantity, counters, flags, list). aggregate merges only another processor of this same
 * class; any other argument, null included, is ignored without notice.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexMetadataProcessorConcurrent implements FlexMetadataProcessor {

    // == Logger =======================================================================================================
    private static final Logger LOGGER = LogManager.getLogger();


    // == Attributes ===================================================================================================
    private final Set<BareTemplate> unprocessedTemplates;
    /**
     * Set only through updateFlowsSampled, which never writes false.
     */
    private final AtomicBoolean flowsSampled;
    /**
     * Same one-way rule as flowsSampled, through updateSamplerMultiplierUsed.
     */
    private final AtomicBoolean samplerMultiplierUsed;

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


    // == Constructor ==================================================================================================
    public FlexMetadataProcessorConcurrent() {
        this.unprocessedTemplates = new ConcurrentHashSet<>();
        this.flowsSampled = new AtomicBoolean();
        this.samplerMultiplierUsed = new AtomicBoolean();
    }


    // == Public - Interface FlexMetadataProcessor ===================================================================================================
    @Override
    public void process(final BareTemplate bareTemplate) {
        try {
            // As a set, equal templates are stored once, so repeated templates add no work to
            // postProcess.
            unprocessedTemplates.add(bareTemplate);
        } catch (Exception e) {
            LOGGER.error("An unexpected error occurred processing metadata!", e);
        }
    }

    @Override
    public void aggregate(final FlexMetadataProcessor processor) {
        // instanceof is false for null as well, so a null argument is also a no-op.
        if (!(processor instanceof FlexMetadataProcessorConcurrent))
            return;

        this.unprocessedTemplates.addAll(((FlexMetadataProcessorConcurrent) processor).unprocessedTemplates);
        // Going through the update method means a false on the other processor never clears a true
        // on this one.
        updateFlowsSampled(((FlexMetadataProcessorConcurrent) processor).flowsSampled.get());
        updateSamplerMultiplierUsed(((FlexMetadataProcessorConcurrent) processor).samplerMultiplierUsed.get());
    }

    /**
     * Generates metadata from the processed templates.
     */
    private FlexMetadata postProcess() {
        Set<InfoElement<?>> drilldownInfoElements = new HashSet<>();
        Set<InfoElement<?>> pivotInfoElements = new HashSet<>();

        for (final BareTemplate bareTemplate : unprocessedTemplates) {
            for (final InfoElementId infoElementId : bareTemplate.getInfoElementIds()) {
                // Ids are translated to IPFIX numbering first so that v9 and IPFIX templates
                // resolve against the same element map.
                InfoElementId ipfixInfoElementId = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId);
                InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(ipfixInfoElementId);

                // Ids with no known element are skipped and appear in neither result set.
                if (infoElement != null) {
                    // Drilldown is tried first, so an identifier element never reaches the
                    // aggregate set; for example a DELTA_COUNTER element fails the drilldown check
                    // and is then added to the aggregate set.
                    if (!handleSemantic(infoElement, drilldownInfoElements, DRILLDOWN_SEMANTICS)) {
                        handleSemantic(infoElement, pivotInfoElements, AGGREGATE_SEMANTICS);
                    }
                }
            }
        }

        // The id sets are built fresh on each call, and the flags are read at this moment, so two
        // calls can differ if updates happen in between.
        FlexMetadata metadata = new FlexMetadata(
                drilldownInfoElements.stream().map(InfoElement::getId).collect(ImmutableCollectors.toImmutableSet()),
                pivotInfoElements.stream().map(InfoElement::getId).collect(ImmutableCollectors.toImmutableSet()),
                this.flowsSampled.get(),
                this.samplerMultiplierUsed.get());

        return metadata;
    }

    @Override
    public FlexMetadata getMetadata() {
        return postProcess();
    }

    @Override
    public void updateFlowsSampled(boolean flowsSampled) {
        // Only true is written, so a call with false leaves the flag unchanged.
        if (flowsSampled)
            this.flowsSampled.set(true);
    }

    @Override
    public void updateSamplerMultiplierUsed(boolean samplerMultiplierUsed) {
        if (samplerMultiplierUsed)
            this.samplerMultiplierUsed.set(true);
    }

    // == Private ======================================================================================================
    private static boolean handleSemantic(final InfoElement<?> infoElement, final Collection<InfoElement<?>> infoElements, final List<InfoElementSemantics> supportedSemantics) {
        // The add runs only when the semantics match, and returns true only for a newly added
        // element, so an element already in the set yields false.
        return supportedSemantics.contains(infoElement.getSemantics()) && infoElements.add(infoElement);
    }
}
