/*
 * Decides whether a flow record qualifies for a report by testing it against an ordered list of
 * rules. Each rule pairs element ids that must all be present with ids of which none may be
 * present. Rules are added through the nested Builder, which also maps every id to its NetFlow v9
 * counterpart through SnmpInfoElements, so the built validator holds two parallel rule lists.
 * isFlowValid picks one of the two lists for each record from its template's flow version.
 * Instances come from createBuilder, then any number of add calls, then build.
 */
package com.melritix.lanet.common.core.netflow.report.validator;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportFlowValidator;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The validation test passes when, for at least one registered pair :
 * - the flow has all of the required info elements (AND).
 * - and none of the must not have info elements is present.
 */
@Immutable
public final class FlexibleReportFlowValidator implements ReportFlowValidator {

	private final String name;
	private final String displayName;

	/** Pairs of required info elements and info elements that must be absent */
	private final ImmutableList<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> requiredAllByMustNotInclude;
	/**
	 * Holds the same rules as requiredAllByMustNotInclude, index for index, with each id mapped
	 * for NETFLOW_V9; it is consulted only for records whose template reports that version.
	 */
	private final ImmutableList<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> v9RequiredAllByMustNotInclude;

	/**
	 * Private, so instances come only from Builder.build; every argument is null-checked and the
	 * lists are stored as given.
	 */
	private FlexibleReportFlowValidator(String name, String displayName, ImmutableList<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> requiredAllByMustNotInclude, ImmutableList<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> v9RequiredAllByMustNotInclude) {
		ValidationUtils.checkNull(name);
		ValidationUtils.checkNull(displayName);
		ValidationUtils.checkNull(requiredAllByMustNotInclude);
		ValidationUtils.checkNull(v9RequiredAllByMustNotInclude);

		this.name = name;
		this.displayName = displayName;
		this.requiredAllByMustNotInclude = requiredAllByMustNotInclude;
		this.v9RequiredAllByMustNotInclude = v9RequiredAllByMustNotInclude;
	}

	/**
	 * The name also serves as the display name unless setDisplayName replaces it.
	 */
	public static Builder createBuilder(String name) {
		ValidationUtils.checkNull(name);
		return new Builder(name);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean isFlowValid(FlexDataRecord flexDataRecord) {
		// Only NETFLOW_V9 selects the translated rules; IPFIX and any other version use the rules
		// as registered.
		boolean isV9 = flexDataRecord.getTemplate().getFlowVersion() == FlowVersion.NETFLOW_V9;
		ImmutableList<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> versionedList = isV9 ? v9RequiredAllByMustNotInclude : requiredAllByMustNotInclude;
		// Rules are OR-ed: the first pair whose required ids are all present and whose excluded
		// ids are all absent accepts the record, and later pairs are skipped. Example: with pairs
		// (A, B | C) and (D | none), a record holding A, B, C and D fails the first pair because
		// of C and passes the second.
		for (var pair : versionedList) {
			List<InfoElementId> requiredFieldsAll = pair.getFirst();
			List<InfoElementId> mustNotHave = pair.getSecond();
			if (flexDataRecord.hasInfoElementIds(requiredFieldsAll) && !flexDataRecord.hasAnyInfoElementIds(mustNotHave)) {
				return true;
			}
		}

		// No pair matched; a validator built without any add call always ends here and rejects
		// every record.
		return false;
	}

	/**
	 * Collects rule pairs in insertion order; each add call appends one pair to both the base list
	 * and the v9 list, keeping the two aligned by position.
	 */
	public static class Builder {

		private final String name;
		private String displayName;
		private ImmutableListBuilder<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> requiredAllByMustNotInclude = new ImmutableListBuilder<>();
		private ImmutableListBuilder<ImmutablePair<ImmutableList<InfoElementId>, ImmutableList<InfoElementId>>> v9requiredAllByMustNotInclude = new ImmutableListBuilder<>();

		private Builder(String name) {
			ValidationUtils.checkNull(name);
			this.name = name;
			// Display name defaults to the name until setDisplayName is called.
			this.displayName = name;
		}

		public Builder setDisplayName(String displayName) {
			ValidationUtils.checkNull(name);
			this.displayName = displayName;
			return this;
		}

		public Builder addRequiredFields(List<InfoElementId> requiredFields) {
			ValidationUtils.checkNull(requiredFields);
			// A required-only rule is a pair with an empty exclusion list, so it takes the same
			// path, including the v9 translation.
			return addRequiredAndMustNotHaveFields(requiredFields, CollectionUtils.<InfoElementId>emptyImmutableList());
		}

		public Builder addRequiredFields(InfoElementId... requiredFields) {
			return addRequiredFields(Arrays.asList(requiredFields));
		}

		public Builder addRequiredAndMustNotHaveFields(List<InfoElementId> requiredFields, List<InfoElementId> mustNotHaveFields) {
			ValidationUtils.checkNull(requiredFields);
			ValidationUtils.checkNull(mustNotHaveFields);
			// The base pair keeps the ids exactly as passed, in the caller's order.
			this.requiredAllByMustNotInclude.add(new ImmutablePair<>(CollectionUtils.toImmutableList(requiredFields), CollectionUtils.toImmutableList(mustNotHaveFields)));

			// Each id is looked up one by one for NETFLOW_V9, preserving order, so the v9 pair
			// lands at the same position as its base pair.
			var v9RequiredFields = requiredFields.stream().map(ipfixId -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, ipfixId)).collect(ImmutableCollectors.toImmutableList());
			var v9MustNotHaveFields = mustNotHaveFields.stream().map(ipfixId -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, ipfixId)).collect(ImmutableCollectors.toImmutableList());
			this.v9requiredAllByMustNotInclude.add(new ImmutablePair<>(v9RequiredFields, v9MustNotHaveFields));
			return this;
		}

		public FlexibleReportFlowValidator build() {
			// Freezes both list builders into the immutable lists the validator keeps.
			return new FlexibleReportFlowValidator(name, displayName, requiredAllByMustNotInclude.freeze(), v9requiredAllByMustNotInclude.freeze());
		}
	}
}
