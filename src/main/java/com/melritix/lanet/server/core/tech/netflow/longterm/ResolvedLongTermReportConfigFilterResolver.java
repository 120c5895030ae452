/*
 * Resolves a long-term report config into the flow filters used by NFData queries, and caches the
 * result because the resolver is not thread-safe. Each constructor builds the template filter
 * once, from the required and must-not-have fields of the config's flow technology definition.
 * getFilter evaluates every flex search string. It merges the per-exporter interface validators
 * and exporter id sets from all strings into one combined filter, or falls back to an accept-none
 * or accept-all filter. hasFilter and the exporter ids are only filled while getFilter runs, so
 * callers must resolve the filter before reading them.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptAllFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptNoneFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterMultiple;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterSingle;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Utility for creating {@link ResolvedLongTermReportConfigFilter} objects and resolving
 * {@link LongTermReportConfig} objects to use in NFData queries.
 *
 * @see ResolvedLongTermReportConfig
 * @see ResolvedLongTermReportConfigFilter
 */
@NotThreadSafe
public class ResolvedLongTermReportConfigFilterResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SdfConfigManager configManager;
	private final UserDefinedEntityProperties userDefinedEntityProperties;
	private final HierarchyMonitorModel hierarchyModel;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	private final GroupService groupService;
	private final FlexFilterEvaluator flexFilterEvaluator;
	private final NFFlowInterface nfFlowInterface;

	/**
	 * The resolved config whose flex search strings and technology definition drive both filters.
	 */
	private final ResolvedLongTermReportConfig resolvedConfig;
	private final TemplateFilter templateFilter;
	/**
	 * Stays false until getFilter finds a string with filter entities or a search string that
	 * fails to evaluate.
	 */
	private boolean hasFilter = false;
	/**
	 * null means the filter has not been resolved yet.
	 *
	 * An AcceptNoneFilter means that all flows will be dropped.
	 */
	private Filter resolvedFlexFilter;

	/**
	 * The set of exporter ids for all devices referenced by this filter.
	 */
	private Set<ExporterId> exporterIds = new HashSet<>();

	/**
	 * Wraps a raw config and keeps the caller's interface direction, which is passed on when
	 * filter entities are translated.
	 */
	public ResolvedLongTermReportConfigFilterResolver(final LongTermReportConfig longTermReportConfig, final NFFlowInterface nfFlowInterface,
													  final SdfConfigManager configManager,
													  final UserDefinedEntityProperties userDefinedEntityProperties,
													  final HierarchyMonitorModel hierarchyModel,
													  final HistoricalDeviceInfoService historicalDeviceInfoService,
													  final GroupService groupService, final FlexFilterEvaluator flexFilterEvaluator) {

		checkNull(longTermReportConfig);
		checkNull(configManager);
		checkNull(userDefinedEntityProperties);
		checkNull(hierarchyModel);
		checkNull(historicalDeviceInfoService);
		checkNull(nfFlowInterface);
		checkNull(groupService);
		checkNull(flexFilterEvaluator);

		this.resolvedConfig = new ResolvedLongTermReportConfig(longTermReportConfig);

		this.configManager = configManager;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
		this.hierarchyModel = hierarchyModel;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.groupService = groupService;
		this.flexFilterEvaluator = flexFilterEvaluator;
		this.nfFlowInterface = nfFlowInterface;

		// Built eagerly and never changed, so getTemplateFilter needs no resolution step.
		this.templateFilter = new RequiredAndMustNotHaveFieldsFilter(this.resolvedConfig.getFlowTechnologyTypeDefinition().getRequiredFields(),
																	 this.resolvedConfig.getFlowTechnologyTypeDefinition().getMustNotHaveFields());
	}

	/**
	 * Takes an already resolved config and fixes the interface direction to INPUT_OR_OUTPUT, which
	 * is why there is no nfFlowInterface parameter to null-check.
	 */
	public ResolvedLongTermReportConfigFilterResolver(final ResolvedLongTermReportConfig resolvedLongTermConfig,
			final SdfConfigManager configManager,
			final UserDefinedEntityProperties userDefinedEntityProperties,
			final HierarchyMonitorModel hierarchyModel,
			final HistoricalDeviceInfoService historicalDeviceInfoService,
			final GroupService groupService,
			final FlexFilterEvaluator flexFilterEvaluator)
	{
		checkNull(resolvedLongTermConfig);
		checkNull(configManager);
		checkNull(userDefinedEntityProperties);
		checkNull(hierarchyModel);
		checkNull(historicalDeviceInfoService);
		checkNull(groupService);
		checkNull(flexFilterEvaluator);

		this.resolvedConfig = resolvedLongTermConfig;

		this.configManager = configManager;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
		this.hierarchyModel = hierarchyModel;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.groupService = groupService;
		this.flexFilterEvaluator = flexFilterEvaluator;
		this.nfFlowInterface = NFFlowInterface.INPUT_OR_OUTPUT;

		this.templateFilter = new RequiredAndMustNotHaveFieldsFilter(this.resolvedConfig.getFlowTechnologyTypeDefinition().getRequiredFields(),
																	 this.resolvedConfig.getFlowTechnologyTypeDefinition().getMustNotHaveFields());
	}

	public ResolvedLongTermReportConfig getLongTermReportConfig() {

		return this.resolvedConfig;
	}

	public TemplateFilter getTemplateFilter() {

		return this.templateFilter;
	}

	public Filter getFilter() {

		// Any earlier result is returned as is, including an AcceptNoneFilter, so the strings are
		// evaluated at most once per resolver.
		if (this.resolvedFlexFilter != null) {

			return this.resolvedFlexFilter;
		}

		// These accumulators span all search strings, so one exporter named by two strings ends up
		// with a single merged validator.
		final Map<ExporterId, FastInterfaceFilterValidator> fastFilterInterfaceFilterValidatorMap = new HashMap<>();
		final Set<ExporterId> fastFilterExporterIdFilterSet = new HashSet<>();


		for (final String flexSearchString : this.resolvedConfig.getFlexSearchStrings()) {

			// Null and empty strings are skipped; if every string is skipped, nothing is set and
			// the method ends with an AcceptAllFilter and hasFilter false.
			if (null == flexSearchString || 0 == flexSearchString.length()) {

				continue;
			}

			LOGGER.debug("flexSearchString: {}", flexSearchString);

			FlexFilterEntry flexFilterEntry = null;

			try {

				flexFilterEntry = this.flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
			}
			catch (final InvalidFlexExpressionException e) {

				// A string that names no devices or interfaces either accepts everything at once
				// or drops all flows, depending on the config.
				if (e.isUnableToResolveToDevicesOrInterfaces()) {

					if (this.resolvedConfig.isAcceptAllIfFlexSearchFails()) {

						// This early return discards any validators merged from earlier strings
						// and resets hasFilter, even if an earlier string had set it.
						this.hasFilter = false;
						this.resolvedFlexFilter = new AcceptAllFilter();
						return this.resolvedFlexFilter;
					}

					LOGGER.warn(String.format("%s: flexSearchString resolves to empty-list of devices and dropping all flows. flexSearchString: %s", this.resolvedConfig.getReportTypeDto(), flexSearchString));

					// Later strings are still evaluated, and if any of them yields validators or
					// exporter ids, the combined filter built after the loop replaces this
					// AcceptNoneFilter.
					this.hasFilter = true;
					this.resolvedFlexFilter = new AcceptNoneFilter();
					continue;
				}
				else {
					// Any other invalid expression is also treated as dropping all flows instead
					// of failing the query.
					LOGGER.error("invalid search string, setting to ignore the tags", e);
					this.hasFilter = true;
					this.resolvedFlexFilter = new AcceptNoneFilter();
					continue;
				}
			}
			catch (final ConversionException e) {

				LOGGER.error("invalid search string, setting to ignore the tags", e);
				this.hasFilter = true;
				this.resolvedFlexFilter = new AcceptNoneFilter();
				continue;
			}

			// Translates the string's filter entities into per-exporter interface validators and a
			// set of whole-exporter ids, using the configured interface direction.
			final NFReportJobTagFilterSetup tagFilterSetup = NFJobFlexFilterUtils.createFilterEntritiesFilter(flexFilterEntry.getFilterEntities(), this.nfFlowInterface,
																											  this.hierarchyModel, this.historicalDeviceInfoService, true);

			for (final Map.Entry<ExporterId, FastInterfaceFilterValidator> fastFilterInterfaceMapEntry : tagFilterSetup.getFastFilterInterfaceFilterValidatorMap().entrySet()) {

				final ExporterId newExporterId = fastFilterInterfaceMapEntry.getKey();
				// A validator already stored for this exporter comes from an earlier search string
				// and must be merged rather than overwritten.
				final FastInterfaceFilterValidator existingInterfaceValidator = fastFilterInterfaceFilterValidatorMap.get(newExporterId);

				if (existingInterfaceValidator != null) {

					// The indexes are unioned into a fresh set; for example, {3} merged with {3}
					// leaves one index and gives a single-interface filter, while {3} merged with
					// {5} gives a multiple filter over {3, 5}.
					final Set<Integer> indexes = new HashSet<>(existingInterfaceValidator.getInterfaceIndexes());
					indexes.addAll(fastFilterInterfaceMapEntry.getValue().getInterfaceIndexes());

					if (1 == indexes.size()) {

						// The direction is taken from the earlier validator; the new validator's
						// direction is not used.
						fastFilterInterfaceFilterValidatorMap.put(newExporterId, new FastInterfaceFilterSingle(existingInterfaceValidator.getNFDataDirection(), indexes.iterator().next()));
					}
					else {

						fastFilterInterfaceFilterValidatorMap.put(newExporterId, new FastInterfaceFilterMultiple(existingInterfaceValidator.getNFDataDirection(), indexes));
					}
				}
				else {

					fastFilterInterfaceFilterValidatorMap.put(newExporterId, fastFilterInterfaceMapEntry.getValue());
				}
			}

			// Exporter-wide ids from every string are unioned without any deduplication logic
			// beyond the set.
			fastFilterExporterIdFilterSet.addAll(tagFilterSetup.getFastFilterExporterIdFilterSet());

			// Any string that has entities marks the result as a real filter, even when its
			// entities could not be translated.
			if (0 < flexFilterEntry.getFilterEntities().size()) {

				this.hasFilter = true;

				// Entities that produce neither validators nor exporter ids mean nothing can match
				// this string, so all flows are dropped unless a combined filter replaces this
				// after the loop.
				if (0 == tagFilterSetup.getFastFilterInterfaceFilterValidatorMap().size() && 0 == tagFilterSetup.getFastFilterExporterIdFilterSet().size()) {

					LOGGER.debug("unable to translate flexFilterEntries to filters: {}", flexSearchString);
					this.resolvedFlexFilter = new AcceptNoneFilter();
				}
				else {

					// Exporter ids are recorded only for strings whose entities translated into at
					// least one fast filter.
					for (final DeviceSerial deviceSerial : tagFilterSetup.getDevicesForQuery()) {

						this.exporterIds.add(ExporterId.fromDeviceSerial(deviceSerial));
					}
				}
			}
		}

		// Whenever any string contributed validators or exporter ids, the combined filter
		// overrides an AcceptNoneFilter set by another string.
		if (0 < fastFilterInterfaceFilterValidatorMap.size() || 0 < fastFilterExporterIdFilterSet.size()) {

			this.resolvedFlexFilter = new FastExporterIdInterfaceFilter(fastFilterInterfaceFilterValidatorMap, fastFilterExporterIdFilterSet);
			LOGGER.info(this.resolvedConfig.getReportTypeDto() + ", using LongTermReportInterfaceFilter: interface: " + fastFilterInterfaceFilterValidatorMap.size() + ", exporterId: " + fastFilterExporterIdFilterSet.size());
		}

		// Reached with null only when no string produced a filter of any kind.
		if (null == this.resolvedFlexFilter) {

			this.resolvedFlexFilter = new AcceptAllFilter();
		}

		return this.resolvedFlexFilter;
	}

	/**
	 * @return true if this filter represents an actual filter, else filter is no-op.
	 *
	 */
	public boolean hasFilter() {

		return this.hasFilter;
	}

	/**
	 * Returns a snapshot, so later calls to getFilter do not change a set the caller already
	 * holds.
	 */
	public Set<ExporterId> getFilterExporterIds() {

		// return a copy so callers cannot modify the internal set
		return new HashSet<>(this.exporterIds);
	}

	/**
	 * @return the {@link ResolvedLongTermReportConfigFilter} object from this resolver
	 */
	public ResolvedLongTermReportConfigFilter getResolvedLongTermReportConfigFilter() {

		// Java evaluates arguments left to right, so getFilter runs before hasFilter and
		// exporterIds are read; the internal exporter id set is passed as is, not copied.
		return new ResolvedLongTermReportConfigFilter(this.resolvedConfig, this.getFilter(), this.hasFilter, this.exporterIds);
	}
}
