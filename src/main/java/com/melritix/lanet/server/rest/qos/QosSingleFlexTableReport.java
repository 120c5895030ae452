/*
 * Turns a list of flex data entries into table-style aggregation result resources for QoS reports.
 * A subclass supplies the field mappers here, and the key and summary info element ids through
 * QosSingleResourceReport. parseResults bundles those ids with the entries and hands everything to
 * a FlexDataEntryParser built around the server's port assignments manager. Optional settings
 * (sort field, display-name overrides, inline metadata generators, options manager, supplemental
 * data injectors) travel in an OptionalParsingParameters value, and each of its with-methods
 * returns a new instance. internalParseResults takes the same path with every option left unset.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.SupplementalDataInjector;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.reports.MetaDataGenerator;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntrySummaryResults;
import com.melritix.lanet.server.rest.reports.parsers.flex.SortedByField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for QoS reports whose output is a single flex table; the type parameter T is passed up
 * unchanged to QosSingleResourceReport.
 */
public abstract class QosSingleFlexTableReport<T> extends QosSingleResourceReport<T> {

    /**
     * Source of the port assignments manager; getPortAssignmentsManager is called on every
     * parseResults call, not once at construction.
     */
    private final RemoteServerServices remoteServerServices;

    public QosSingleFlexTableReport(RemoteServerServices remoteServerServices) {
        this.remoteServerServices = remoteServerServices;
    }

    /**
     * Called once per parseResults call; the returned mappers go straight to parseTable.
     */
    protected abstract List<FlexFieldMapper> getMappers();

    /**
     * Parses with a default parameter object whose fields are all null, so the parser gets an
     * empty generator list and null for sorting, display names, options manager and injectors.
     */
    protected final List<AggregationResultsResource> internalParseResults(List<FlexDataEntry> results) {
        // The null check on results runs here before the default parameters are built, and runs
        // again inside parseResults.
        ValidationUtils.checkNull(results);
        return parseResults(results, new OptionalParsingParameters());
    }

    /**
     * Builds a parser per call and returns its table output as-is; only the metadata generators
     * get a default, and every other option reaches parseTable exactly as stored, possibly null.
     */
    protected final List<AggregationResultsResource> parseResults(List<FlexDataEntry> results, OptionalParsingParameters optionalParsingParameters) {
        ValidationUtils.checkNull(results);
        ValidationUtils.checkNull(optionalParsingParameters);

        List<MetaDataGenerator> metaDataGenerators = optionalParsingParameters.getMetaDataGenerators();
        // A null generator list, as left by the default constructor, becomes an empty list, so the
        // builder never receives null for this setting.
        metaDataGenerators = metaDataGenerators == null ? Collections.emptyList() : metaDataGenerators;

        // The parser combines the port assignments manager from the server services with the
        // inline metadata generators chosen above.
        FlexDataEntryParser parser = new FlexDataEntryParser.Builder()
                .setPortAssignmentsManager(remoteServerServices.getPortAssignmentsManager())
                .setInlineMetaDataGenerators(metaDataGenerators)
                .build();
        // The entries are wrapped with the subclass's key and summary info element ids, with null
        // as the first constructor argument; the remaining arguments follow parseTable's order:
        // options manager, mappers, injectors, display names, sort field.
        List<AggregationResultsResource> resources = parser.parseTable(
                new FlexDataEntrySummaryResults(null, results, getKeyInfoElementIds(), getSummaryInfoElementIds()),
                optionalParsingParameters.getFlexFlowOptionsManager(),
                getMappers(),
                optionalParsingParameters.getSupplementalDataInjectors(),
                optionalParsingParameters.getDisplayNames(),
                optionalParsingParameters.getSortedByField()
        );

        return resources;
    }

    /**
     * Each field is final, and each with-method returns a new instance that carries over the other
     * four fields and replaces one, leaving the receiver unchanged, so one instance can seed
     * several variants.
     */
    protected static final class OptionalParsingParameters {
        private final SortedByField sortedByField;
        private final Map<InfoElementId, String> displayNames;
        private final List<MetaDataGenerator> metaDataGenerators;
        private final FlexFlowOptionsManager flexFlowOptionsManager;
        private final List<SupplementalDataInjector> supplementalDataInjectors;

        /**
         * Starting point for callers: every option is null, meaning not set, and settings are
         * added by chaining with-methods from here.
         */
        public OptionalParsingParameters() {
            this.sortedByField = null;
            this.displayNames = null;
            this.metaDataGenerators = null;
            this.flexFlowOptionsManager = null;
            this.supplementalDataInjectors = null;
        }

        /**
         * Private, so an instance with options set can only come from a with-method, each of which
         * null-checks its argument first.
         */
        private OptionalParsingParameters(SortedByField sortedByField,
                                          Map<InfoElementId, String> displayNames,
                                          List<MetaDataGenerator> metaDataGenerators,
                                          FlexFlowOptionsManager flexFlowOptionsManager,
                                          List<SupplementalDataInjector> supplementalDataInjectors) {
            this.sortedByField = sortedByField;
            this.displayNames = displayNames;
            this.metaDataGenerators = metaDataGenerators;
            this.flexFlowOptionsManager = flexFlowOptionsManager;
            this.supplementalDataInjectors = supplementalDataInjectors;
        }

        /**
         * Replaces only the sort field; stored as given with no conversion.
         */
        public OptionalParsingParameters withSortedByField(SortedByField sortedByField) {
            ValidationUtils.checkNull(sortedByField);
            return new OptionalParsingParameters(sortedByField, displayNames, metaDataGenerators, flexFlowOptionsManager, supplementalDataInjectors);
        }

        /**
         * Stores the map returned by CollectionUtils.toImmutableMap rather than the argument
         * itself; keys are info element ids and values are the display names passed to parseTable.
         */
        public OptionalParsingParameters withDisplayNameOverrides(Map<InfoElementId, String> displayNames) {
            ValidationUtils.checkNull(displayNames);
            return new OptionalParsingParameters(sortedByField, CollectionUtils.toImmutableMap(displayNames), metaDataGenerators, flexFlowOptionsManager, supplementalDataInjectors);
        }

        /**
         * Stores the list returned by CollectionUtils.toImmutableList, which parseResults then
         * hands to the parser builder as its inline metadata generators.
         */
        public OptionalParsingParameters withMetaDataGenerators(List<MetaDataGenerator> metaDataGenerators) {
            ValidationUtils.checkNull(metaDataGenerators);
            return new OptionalParsingParameters(sortedByField, displayNames, CollectionUtils.toImmutableList(metaDataGenerators), flexFlowOptionsManager, supplementalDataInjectors);
        }

        /**
         * Stored as given with no conversion, unlike the list and map options.
         */
        public OptionalParsingParameters withFlexFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
            ValidationUtils.checkNull(flexFlowOptionsManager);
            return new OptionalParsingParameters(sortedByField, displayNames, metaDataGenerators, flexFlowOptionsManager, supplementalDataInjectors);
        }

        /**
         * Sets the supplemental data injectors list despite the method name, storing the list
         * returned by CollectionUtils.toImmutableList.
         */
        public OptionalParsingParameters withSupplementalDataMappers(List<SupplementalDataInjector> supplementalDataInjectors) {
            ValidationUtils.checkNull(supplementalDataInjectors);
            return new OptionalParsingParameters(sortedByField, displayNames, metaDataGenerators, flexFlowOptionsManager, CollectionUtils.toImmutableList(supplementalDataInjectors));
        }

        /**
         * Each getter returns null when its with-method was never called; parseResults substitutes
         * a default only for the metadata generators.
         */
        public SortedByField getSortedByField() {
            return sortedByField;
        }

        public Map<InfoElementId, String> getDisplayNames() {
            return displayNames;
        }

        public List<MetaDataGenerator> getMetaDataGenerators() {
            return metaDataGenerators;
        }

        public FlexFlowOptionsManager getFlexFlowOptionsManager() {
            return flexFlowOptionsManager;
        }

        public List<SupplementalDataInjector> getSupplementalDataInjectors() {
            return supplementalDataInjectors;
        }
    }
}
