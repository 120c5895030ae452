/*
 * Builds composable matchers that test a NetFlow value object against the criteria of
 * display-filter entries and return a color mapping definition when the criteria hold. Each
 * get...Matcher method wraps one or more validators through the shared matchers helper with
 * validatorMatcher, then combines them with and, or and not. getNetflowDisplayFilterEntryMatcher
 * ANDs together the per-criterion matchers selected by an entry's filter-on set.
 * getNetflowDisplayFilterEntryListMatcher ORs the show entries, excludes the hide entries and adds
 * optional data-direction and switched-time-duration checks on top. The four
 * getNetflowDisplayFilter... entry points differ only in whether they ignore flow size and whether
 * they pass a duration filter. Several builders can return null, for example when a filter has no
 * values, and their callers pass those results straight into and or or.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ReturnObjectValueMatchers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedAsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedCountryNameFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowDeviceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedIpAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedIpv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedL4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedMacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNFThresholdFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNbarApplicationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNextHopIpFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedSsrcFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedTcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedVlanSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.validators.AbstractValueRangeMatchValidator;
import com.melritix.lanet.netflow.filters.display.validators.DataRecordValidator;
import com.melritix.lanet.netflow.filters.display.validators.DestinationAsnValidator;
import com.melritix.lanet.netflow.filters.display.validators.DestinationPortValidator;
import com.melritix.lanet.netflow.filters.display.validators.DirectionValidator;
import com.melritix.lanet.netflow.filters.display.validators.DscpValueValidator;
import com.melritix.lanet.netflow.filters.display.validators.DstCountryValidator;
import com.melritix.lanet.netflow.filters.display.validators.DstIpv4AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.DstIpv6AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.DstMacAddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.DstVlanIdValidator;
import com.melritix.lanet.netflow.filters.display.validators.ExporterIdValidator;
import com.melritix.lanet.netflow.filters.display.validators.FilterValidator;
import com.melritix.lanet.netflow.filters.display.validators.FirstSwitchedTimeValidator;
import com.melritix.lanet.netflow.filters.display.validators.FlowSizeBytesValidator;
import com.melritix.lanet.netflow.filters.display.validators.FlowSizePacketsValidator;
import com.melritix.lanet.netflow.filters.display.validators.FlowSizeRateValidator;
import com.melritix.lanet.netflow.filters.display.validators.InputIfIndexValidator;
import com.melritix.lanet.netflow.filters.display.validators.IpVersionValidator;
import com.melritix.lanet.netflow.filters.display.validators.Ipv6FlowLabelValidator;
import com.melritix.lanet.netflow.filters.display.validators.LastSwitchedTimeValidator;
import com.melritix.lanet.netflow.filters.display.validators.NFDataDirectionValidator;
import com.melritix.lanet.netflow.filters.display.validators.NbarIdValuesExactMatchValidator;
import com.melritix.lanet.netflow.filters.display.validators.NextHopIpv4AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.NextHopIpv6AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.OutputIfIndexValidator;
import com.melritix.lanet.netflow.filters.display.validators.ProtocolIndexValidator;
import com.melritix.lanet.netflow.filters.display.validators.RtpSsrcValuesExactMatchValidator;
import com.melritix.lanet.netflow.filters.display.validators.SourceAsnValidator;
import com.melritix.lanet.netflow.filters.display.validators.SourcePortValidator;
import com.melritix.lanet.netflow.filters.display.validators.SrcCountryValidator;
import com.melritix.lanet.netflow.filters.display.validators.SrcIpv4AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.SrcIpv6AddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.SrcMacAddressValidator;
import com.melritix.lanet.netflow.filters.display.validators.SrcVlanIdValidator;
import com.melritix.lanet.netflow.filters.display.validators.SwitchedTimeDurationValidator;
import com.melritix.lanet.netflow.filters.display.validators.TcpFlagsValidator;
import com.melritix.lanet.netflow.filters.display.validators.ValueThresholdValidator;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFSwitchedTimeDurationFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one ReturnObjectValueMatchers helper, which every matcher-building method uses, plus a
 * restriction id set through setFilterRestrictionOn.
 */
@SuppressWarnings("checkstyle:RedundantModifier")
public class NFDisplayFilterReturnObjectMatcherFactory implements Serializable {

	/**
	 * Helper that turns validators into matchers and combines matchers with and, or, not and
	 * matchAll. It is created once in the constructor and shared by every builder method.
	 */
	private final ReturnObjectValueMatchers<NFValueObject, ResolvedColorMappingDefinition> matchers;
	/**
	 * Assigned only through setFilterRestrictionOn; it starts as null.
	 */
	private UUID filterRestrictionId;

	/**************************************************************************************************
	 * Public Methods
	 **************************************************************************************************/

	public NFDisplayFilterReturnObjectMatcherFactory() {
		// Each factory instance gets its own helper.
		matchers = new ReturnObjectValueMatchers<>();
	}

	/**
	 * Wraps a single DSCP validator. matchNoData is forwarded, so that validator decides how
	 * records without a DSCP value are treated.
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getDscpFilterMatcher(
			final int dscpValue, final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {

		return matchers.validatorMatcher(new DscpValueValidator(dscpValue, matchNoData), matchValue);
	}

	/**
	 * Wraps the data-record filter in one validator. Unlike most builders it takes no matchNoData
	 * flag, so none is forwarded.
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getDataRecordFilterMatcher(
			final DataRecordFilter dataRecordFilter, final ResolvedColorMappingDefinition matchValue) {

		return matchers.validatorMatcher(new DataRecordValidator(dataRecordFilter), matchValue);
	}

	/**
	 * Wraps the whole list of query filters in a single FilterValidator rather than one matcher
	 * per filter, so that validator decides how the list is combined. No matchNoData flag is
	 * passed.
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getFilterMatcher(
			final List<Filter> filters, final ResolvedColorMappingDefinition matchValue) {

		return matchers.validatorMatcher(new FilterValidator(filters), matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data that is from the particular device being filtered on
	 * 
	 * @param deviceFilter
	 *            flow device filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getDeviceFilterMatcherForFilterDevice(
			final ResolvedFlowDeviceFilter deviceFilter, final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {

		// Rejects a null filter before its serial is read. Only the device serial is used from the
		// filter, and matchNoData is not passed to the exporter check.
		if (deviceFilter == null) {
			throw new IllegalArgumentException("interfaceFilter is null");
		}

		// A single exporter-id validator, built from the device serial, decides the match.
		final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> outMatcher = matchers
				.validatorMatcher(new ExporterIdValidator(deviceFilter.getDeviceSerial()), matchValue);

		return outMatcher;
	}

	/**
	 * Returns a matcher that will match on interface and direction criteria specified by the interface filter
	 * (including whether the filter is device specific or not)
	 * 
	 * @param interfaceFilter
	 *            interface filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getInterfaceFilterMatcherForFilterDevice(
			final ResolvedFlowInterfaceFilter interfaceFilter, final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {

		// Null is rejected before any getter is called, because every branch below reads the
		// interface name, serial or direction.
		if (interfaceFilter == null) {
			throw new IllegalArgumentException("interfaceFilter is null");
		}

		// Direction values passed to the direction validator: 0 is ingress, 1 is egress
		final int validatorInputDirection = 0;
		final int validatorOutputDirection = 1;
		// The same interface index feeds every index validator below. Only the side it is compared
		// against (input or output) changes from branch to branch.
		final int ifIndexValue = interfaceFilter.getInterfaceIndex();
		// Every branch assigns this, and the default case throws, so it is set whenever the method
		// returns.
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;

		// Note that 'Null0' is special and always means that the interface is on the output
		if (interfaceFilter.getInterfaceName().equals("Null0")) {
			// Null0 ignores the configured direction. The index is compared with the output
			// interface only, narrowed by exporter when the filter is device specific, and then
			// ANDed with a direction check that uses the ingress value 0.
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> outMatcher = matchers
					.validatorMatcher(new OutputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
			// An empty serial string means the interface applies to any exporter, so no exporter
			// check is added. A non-empty serial ANDs an exporter-id validator in front of the
			// index check.
			if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
				outMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), outMatcher);
			}
			// In every branch the direction validator gets true as its second argument, not the
			// caller's matchNoData.
			outMatcher = matchers.and(matchers.validatorMatcher(new DirectionValidator(validatorInputDirection, true), matchValue), outMatcher);

			matcher = outMatcher;
		} else if (interfaceFilter.getInterfaceName().equals("Local")
				&& (interfaceFilter.getInterfaceFilterDirection() != NFFlowInterface.INPUT_OR_OUTPUT)) {
			// Check for filters associated with 'Local':
			// an input filter matches the output interface index and an output filter matches the input interface index
			if (interfaceFilter.getInterfaceFilterDirection() == NFFlowInterface.INPUT) {
				// Example: a Local filter on index 5 with direction INPUT matches flows whose
				// output index is 5, on the filter's exporter if one is set, and whose direction
				// value is 0.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> outMatcher = matchers
						.validatorMatcher(new OutputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					outMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), outMatcher);
				}
				outMatcher = matchers.and(matchers.validatorMatcher(new DirectionValidator(validatorInputDirection, true), matchValue), outMatcher);
				matcher = outMatcher;
			} else {
				// Local with direction OUTPUT compares the index with the input side and uses the
				// egress direction value 1.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> outMatcher = matchers
						.validatorMatcher(new InputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					outMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), outMatcher);
				}
				outMatcher = matchers.and(matchers.validatorMatcher(new DirectionValidator(validatorOutputDirection, true), matchValue), outMatcher);
				matcher = outMatcher;
			}
		} else {
			// Reached for ordinary interface names and for Local with INPUT_OR_OUTPUT. The filter
			// direction decides which side of the flow the index is compared with.
			switch (interfaceFilter.getInterfaceFilterDirection()) {
			case INPUT_OR_OUTPUT: {
				// Either side may hold the index. The input-side test, exporter-narrowed when the
				// filter is device specific, is ORed with the output-side test. The whole is then
				// ANDed again with the exporter check, so with a serial both alternatives are
				// limited to that exporter. No direction check is added in this case.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> inAndOutMatcher = matchers
						.validatorMatcher(new InputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					inAndOutMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), inAndOutMatcher);
				}
				inAndOutMatcher = matchers.or(inAndOutMatcher, matchers
						.validatorMatcher(new OutputIfIndexValidator(ifIndexValue, matchNoData), matchValue));
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					inAndOutMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), inAndOutMatcher);
				}

				matcher = inAndOutMatcher;
				break;
			}
			case INPUT: {
				// INPUT compares the index with the input interface and combines it with the
				// ingress direction value 0.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> inMatcher = matchers
						.validatorMatcher(new InputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					inMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), inMatcher);
				}
				inMatcher = matchers.and(matchers.validatorMatcher(new DirectionValidator(validatorInputDirection, true), matchValue), inMatcher);
				matcher = inMatcher;
				break;
			}
			case OUTPUT: {
				// OUTPUT compares the index with the output interface and combines it with the
				// egress direction value 1.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> outMatcher = matchers
						.validatorMatcher(new OutputIfIndexValidator(ifIndexValue, matchNoData), matchValue);
				if (interfaceFilter.getDeviceSerial().getSerialString().length() > 0) { // interface is device specific
					outMatcher = matchers.and(matchers.validatorMatcher(new ExporterIdValidator(interfaceFilter.getDeviceSerial()), matchValue), outMatcher);
				}
				outMatcher = matchers.and(matchers.validatorMatcher(new DirectionValidator(validatorOutputDirection, true), matchValue), outMatcher);
				matcher = outMatcher;
				break;
			}
			// Any other direction value throws instead of producing a matcher.
			default:
				throw new IllegalArgumentException( //
						"Interface filter direction setting, " + interfaceFilter.getInterfaceFilterDirection() + ", is not currently supported");
			}

		}
		return matcher;

	}

	/**
	 * Returns a matcher that will match netflow data that has a matching ip version for the version match type
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getIpVersionMatcher(
			final IpVersionMatchType ipVersionMatchType, final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {
		// Only the match type is checked here; matchValue is passed to the matcher unchecked.
		ValidationUtils.checkNull(ipVersionMatchType);

		final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matchers
				.validatorMatcher(new IpVersionValidator(ipVersionMatchType, matchNoData), matchValue);

		return matcher;
	}

	/**
	 * Returns a matcher that will match netflow data on the source and destination addresses specified by the ip filter.
	 * Returns null when both IPv4 and IPv6 are matched.
	 * 
	 * @param ipFilter
	 *            ip address filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getIpFilterMatcher(
			final IpVersionMatchType ipVersionMatchType, // 
			final ResolvedIpAddressSourceDestinationFilter ipFilter, //
			final ResolvedColorMappingDefinition matchValue, //
			final boolean matchNoData) {

		// Both the match type and the filter are required; a null for either throws before any
		// matcher is built.
		if (ipVersionMatchType == null) {
			throw new IllegalArgumentException("ipVersionMatchType is null");
		}

		if (ipFilter == null) {
			throw new IllegalArgumentException("ipFilter is null");
		}

		// This stays null when both IP versions are selected, so the caller then receives null.
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// Address validators are version specific, so matchers are built only when a single
		// version is selected. IPv6 picks the IPv6 validators, and any other single version uses
		// the IPv4 ones.
		if (!ipVersionMatchType.equals(IpVersionMatchType.IPv4_AND_IPv6)) {

			/*
			 * IP Match Source. If filter is empty, then do not add. Otherwise add.
			 */
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceIpMatcher = null;
			// Set only for the bidirectional match type. It tests the destination address against
			// the source-side list and forms the reversed half of the bidirectional pair.
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destIpMatcher2 = null;
			// Every match type except DESTINATION builds a source-side matcher.
			if (ipFilter.getMatchType() != SourceDestinationMatchType.DESTINATION) {

				final List<IpAddressRange> ipList = new ArrayList<>();

				// For SOURCE_OR_DESTINATION this list becomes the union of both lists, so a source
				// address found in either list counts. The destination list is merged in only when
				// it is non-null and non-empty.
				ipList.addAll(ipFilter.getSourceValuesList());

				if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
						&& ipFilter.getDestinationValuesList() != null && ipFilter.getDestinationValuesList().size() > 0) {
					ipList.addAll(ipFilter.getDestinationValuesList());
				}

				// An empty combined list builds no validator and leaves sourceIpMatcher null.
				if (ipList.size() > 0) {
					if (ipVersionMatchType.equals(IpVersionMatchType.IPv6)) {
						sourceIpMatcher = matchers.validatorMatcher(new SrcIpv6AddressValidator(ipList, matchNoData), matchValue);

						if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL) {
							destIpMatcher2 = matchers
									.validatorMatcher(new DstIpv6AddressValidator(ipList, matchNoData), matchValue);
						}

					} else {
						sourceIpMatcher = matchers.validatorMatcher(new SrcIpv4AddressValidator(ipList, matchNoData), matchValue);

						if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL) {
							destIpMatcher2 = matchers
									.validatorMatcher(new DstIpv4AddressValidator(ipList, matchNoData), matchValue);
						}
					}
				}
			}

			// IP Match Destination
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destIpMatcher = null;
			// Mirror of destIpMatcher2: in the bidirectional case it tests the source address
			// against the destination-side list.
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceIpMatcher2 = null;
			// Every match type except SOURCE builds a destination-side matcher. The steps mirror
			// the block above with the two lists swapped.
			if (ipFilter.getMatchType() != SourceDestinationMatchType.SOURCE) {

				final List<IpAddressRange> ipList = new ArrayList<>();

				// Example for SOURCE_OR_DESTINATION with source [A] and destination [B]: this list
				// becomes [B, A] while the source side holds [A, B], so both sides test the same
				// set of addresses.
				ipList.addAll(ipFilter.getDestinationValuesList());

				if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
						&& ipFilter.getSourceValuesList() != null && ipFilter.getSourceValuesList().size() > 0) {
					ipList.addAll(ipFilter.getSourceValuesList());
				}

				if (ipList.size() > 0) {
					if (ipVersionMatchType.equals(IpVersionMatchType.IPv6)) {
						destIpMatcher = matchers.validatorMatcher(new DstIpv6AddressValidator(ipList, matchNoData), matchValue);

						if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL) {
							sourceIpMatcher2 = matchers
									.validatorMatcher(new SrcIpv6AddressValidator(ipList, matchNoData), matchValue);
						}

					} else {
						destIpMatcher = matchers.validatorMatcher(new DstIpv4AddressValidator(ipList, matchNoData), matchValue);

						if (ipFilter.getMatchType() == SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL) {
							sourceIpMatcher2 = matchers
									.validatorMatcher(new SrcIpv4AddressValidator(ipList, matchNoData), matchValue);
						}
					}
				}
			}

			// The parts built above are combined according to the match type, and any part that
			// was not built is passed to and or or as null.
			switch (ipFilter.getMatchType()) {
			case SOURCE:
			case DESTINATION:
			case SOURCE_AND_DESTINATION:
				// SOURCE, DESTINATION and SOURCE_AND_DESTINATION AND together whichever sides were
				// built. For SOURCE only the source side exists, and for DESTINATION only the
				// destination side exists.
				matcher = matchers.and(matcher, sourceIpMatcher);
				matcher = matchers.and(matcher, destIpMatcher);
				break;
			case SOURCE_AND_DESTINATION_BIDIRECTIONAL:
				// Bidirectional example with source [A] and destination [B]: the first direction
				// is src in A and dst in B, the second is src in B and dst in A. The two are ORed,
				// so traffic flowing either way between the lists matches.
				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> firstDirectionMatcher = null;
				firstDirectionMatcher = matchers.and(firstDirectionMatcher, sourceIpMatcher);
				firstDirectionMatcher = matchers.and(firstDirectionMatcher, destIpMatcher);

				ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> secondDirectionMatcher = null;
				secondDirectionMatcher = matchers.and(secondDirectionMatcher, sourceIpMatcher2);
				secondDirectionMatcher = matchers.and(secondDirectionMatcher, destIpMatcher2);

				firstDirectionMatcher = matchers.or(firstDirectionMatcher, secondDirectionMatcher);
				matcher = matchers.and(matcher, firstDirectionMatcher);
				break;
			case SOURCE_OR_DESTINATION:
			default:
				// SOURCE_OR_DESTINATION, and any value without its own case, ORs the two sides.
				// With the merged lists, a source or destination address found in either list
				// matches.
				sourceIpMatcher = matchers.or(sourceIpMatcher, destIpMatcher);
				matcher = matchers.and(matcher, sourceIpMatcher);
				break;
			}
		}

		return matcher;
	}

	/**
	 * Returns a matcher that will match netflow data on the byte count, rate or packet count range specified by the flow size
	 * filter
	 * 
	 * @param flowSizeFilter
	 *            flow size filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getFlowSizeFilterMatcher(
			final ResolvedFlowSizeFilter flowSizeFilter,
			final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {

		// Rejects a null filter. The flow size type then selects which quantity is compared.
		if (flowSizeFilter == null) {
			throw new IllegalArgumentException("flowSizeFilter is null");
		}

		// All three validators share the UnsignedIntRange and Long type arguments, so one variable
		// can hold whichever one the switch creates. Each validator receives the whole filter.
		final AbstractValueRangeMatchValidator<NFValueObject, UnsignedIntRange, Long> validator;
		switch (flowSizeFilter.getFlowSizeType()) {
		case BYTE_COUNT:
			validator = new FlowSizeBytesValidator(flowSizeFilter, matchNoData);
			break;
		case RATE:
			validator = new FlowSizeRateValidator(flowSizeFilter, matchNoData);
			break;
		case PACKETS:
			validator = new FlowSizePacketsValidator(flowSizeFilter, matchNoData);
			break;
		// An unknown size type throws instead of leaving the validator unassigned.
		default:
			throw new IllegalArgumentException(flowSizeFilter.getFlowSizeType().name() + " is not a supported flow size type");
		}

		final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matchers.validatorMatcher(validator, matchValue);

		return matcher;
	}

	/**
	 * Returns a matcher that will match netflow data on the protocol and, for TCP and UDP, on the source and destination ports
	 * specified by the entry
	 * 
	 * @param protocolPortsEntry
	 *            port entry value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getProtocolPortsEntryMatcher(
			final ResolvedL4ProtocolPortsEntry protocolPortsEntry,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {

		// A null entry throws. getProtocolPortsEntryListMatcher calls this once per element, so a
		// null element in its list surfaces here.
		if (protocolPortsEntry == null) {
			throw new IllegalArgumentException("protocolPortsEntry is null");
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// The protocol check is always built; the port checks below are only ANDed onto it.
		matcher = matchers.validatorMatcher(new ProtocolIndexValidator(protocolPortsEntry.getProtocol().getValue(), matchNoData), matchValue);

		/*
		 * Adds option for filtering against source and destination port filters
		 */
		if (protocolPortsEntry.getProtocol().getValue() == StandardIpProtocol.TCP.getValue()
				|| protocolPortsEntry.getProtocol().getValue() == StandardIpProtocol.UDP.getValue()) {

			// Ports are considered only when the protocol value equals TCP or UDP. For any other
			// protocol the port lists are ignored and the matcher is the protocol check alone.
			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourcePortMatcher = null;
			if (protocolPortsEntry.getMatchType() != SourceDestinationMatchType.DESTINATION) {
				final List<UnsignedShortRange> portList = new ArrayList<>();
				// Same list merging as the IP filter: for SOURCE_OR_DESTINATION the source-side
				// list also takes the destination port ranges.
				portList.addAll(protocolPortsEntry.getSourceValuesList());

				if (protocolPortsEntry.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
						&& protocolPortsEntry.getDestinationValuesList() != null
						&& protocolPortsEntry.getDestinationValuesList().size() > 0) {
					portList.addAll(protocolPortsEntry.getDestinationValuesList());
				}

				// An empty list builds no validator and leaves sourcePortMatcher null.
				if (portList.size() > 0) {
					sourcePortMatcher = matchers.validatorMatcher(new SourcePortValidator(portList, matchNoData), matchValue);
				}
			}

			ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destPortMatcher = null;
			if (protocolPortsEntry.getMatchType() != SourceDestinationMatchType.SOURCE) {

				final List<UnsignedShortRange> portList = new ArrayList<>();
				// Example: SOURCE_OR_DESTINATION with source ports [80] and destination ports
				// [443] gives [443, 80] here and [80, 443] on the source side.
				portList.addAll(protocolPortsEntry.getDestinationValuesList());

				if (protocolPortsEntry.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
						&& protocolPortsEntry.getSourceValuesList() != null
						&& protocolPortsEntry.getSourceValuesList().size() > 0) {
					portList.addAll(protocolPortsEntry.getSourceValuesList());
				}

				if (portList.size() > 0) {
					destPortMatcher = matchers.validatorMatcher(new DestinationPortValidator(portList, matchNoData), matchValue);
				}
			}

			// SOURCE_AND_DESTINATION_BIDIRECTIONAL has no case here and falls to default, so for
			// it the protocol check is returned without any port check.
			switch (protocolPortsEntry.getMatchType()) {
			case SOURCE:
			case DESTINATION:
			case SOURCE_AND_DESTINATION:
				matcher = matchers.and(matcher, sourcePortMatcher);
				matcher = matchers.and(matcher, destPortMatcher);
				break;
			case SOURCE_OR_DESTINATION:
				// For SOURCE_OR_DESTINATION, a match on either port side is enough, and the
				// combined port test is ANDed with the protocol check.
				sourcePortMatcher = matchers.or(sourcePortMatcher, destPortMatcher);
				matcher = matchers.and(matcher, sourcePortMatcher);
				break;
			default:
				break;
			}
		}

		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getProtocolPortsEntryListMatcher(
			final List<ResolvedL4ProtocolPortsEntry> portEntriesList, final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {

		// Rejects a null list. An empty list returns null because the loop body never runs.
		if (portEntriesList == null) {
			throw new IllegalArgumentException("portEntriesList is null");
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// The first entry seeds the matcher directly and later entries are ORed on, so one
		// matching entry is enough. Example: entries for TCP with ports 80 and UDP with ports 53
		// give (TCP and port 80) or (UDP and port 53).
		boolean firstEntry = true;
		for (final ResolvedL4ProtocolPortsEntry entry : portEntriesList) {
			if (firstEntry) {
				firstEntry = false;
				matcher = getProtocolPortsEntryMatcher(entry, matchValue, matchNoData);
			} else {
				matcher = matchers.or(matcher, getProtocolPortsEntryMatcher(entry, matchValue, matchNoData));
			}
		}

		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getTcpFlagsMatcher(
			final ResolvedTcpFlagsFilter tcpFlagsFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// The whole TCP flags filter is handed to one validator, which decides how the flags are
		// compared.
		ValidationUtils.checkNull(tcpFlagsFilter);

		return matchers
				.validatorMatcher(new TcpFlagsValidator(tcpFlagsFilter, matchNoData), matchValue);
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getAsnSourceDestinationMatcher(
			final ResolvedAsnSourceDestinationFilter asnFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Uses the same source/destination list scheme as the IP and country filters, applied to
		// ASN ranges.
		ValidationUtils.checkNull(asnFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// Source ASN matching component. If filter is empty, then do not add. Otherwise add.
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceAsnMatcher = null;
		// Built for every match type except DESTINATION. For SOURCE_OR_DESTINATION the list also
		// holds the destination ranges.
		if (asnFilter.getMatchType() != SourceDestinationMatchType.DESTINATION) {
			final List<UnsignedIntRange> asnList = new ArrayList<>();
			asnList.addAll(asnFilter.getSourceValuesList());

			if (asnFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
					&& asnFilter.getDestinationValuesList() != null && asnFilter.getDestinationValuesList().size() > 0) {
				asnList.addAll(asnFilter.getDestinationValuesList());
			}

			// An empty list builds no source ASN matcher.
			if (asnList.size() > 0) {
				sourceAsnMatcher = matchers.validatorMatcher(new SourceAsnValidator(asnList, matchNoData), matchValue);
			}
		}

		// Now the destination ASN matching component
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destAsnMatcher = null;
		// Built for every match type except SOURCE, with the source ranges appended for
		// SOURCE_OR_DESTINATION.
		if (asnFilter.getMatchType() != SourceDestinationMatchType.SOURCE) {
			final List<UnsignedIntRange> asnList = new ArrayList<>();
			asnList.addAll(asnFilter.getDestinationValuesList());

			if (asnFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
					&& asnFilter.getSourceValuesList() != null && asnFilter.getSourceValuesList().size() > 0) {
				asnList.addAll(asnFilter.getSourceValuesList());
			}

			if (asnList.size() > 0) {
				destAsnMatcher = matchers.validatorMatcher(new DestinationAsnValidator(asnList, matchNoData), matchValue);
			}
		}

		switch (asnFilter.getMatchType()) {
		case SOURCE:
		case DESTINATION:
		case SOURCE_AND_DESTINATION:
			// The two sides are ANDed directly here. The bidirectional type has no case and, like
			// SOURCE_OR_DESTINATION, falls to default, where the sides are ORed.
			matcher = matchers.and(sourceAsnMatcher, destAsnMatcher);
			break;
		case SOURCE_OR_DESTINATION:
		default:
			sourceAsnMatcher = matchers.or(sourceAsnMatcher, destAsnMatcher);
			// matcher is still null at this point, so it is the first operand of this and.
			matcher = matchers.and(matcher, sourceAsnMatcher);
			break;
		}

		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNextHopIpMatcher(
			final IpVersionMatchType ipVersionMatchType, final ResolvedNextHopIpFilter nextHopFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Both the IP version and the next-hop filter are required.
		ValidationUtils.checkNull(ipVersionMatchType);
		ValidationUtils.checkNull(nextHopFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;
		// If the value list is empty, matcher stays null and is returned as is.
		final List<IpAddressRange> criteriaList = nextHopFilter.getValuesList();

		if (criteriaList.size() > 0) {
			// Only IPv6 selects the IPv6 validator; IPv4 and IPv4_AND_IPv6 both use the IPv4 one.
			// getIpFilterMatcher instead returns null for IPv4_AND_IPv6.
			if (ipVersionMatchType.equals(IpVersionMatchType.IPv6)) {
				matcher = matchers.validatorMatcher(new NextHopIpv6AddressValidator(criteriaList, matchNoData), matchValue);

			} else {
				matcher = matchers.validatorMatcher(new NextHopIpv4AddressValidator(criteriaList, matchNoData), matchValue);
			}
		}
		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getIpv6FlowLabelMatcher(
			final ResolvedIpv6FlowLabelFilter ipv6FlowLabelFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Only the filter object is checked; its list is read next.
		ValidationUtils.checkNull(ipv6FlowLabelFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;
		// An empty list of label ranges gives a null matcher.
		final List<IntegerRange> criteriaList = ipv6FlowLabelFilter.getValuesList();

		if (criteriaList.size() > 0) {
			matcher = matchers.validatorMatcher(new Ipv6FlowLabelValidator(criteriaList, matchNoData), matchValue);
		}
		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getMacAddressSourceDestinationMatcher(
			final ResolvedMacAddressSourceDestinationFilter macAddressFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Uses the same list scheme as the other source/destination filters, but null sides are
		// handled with explicit checks rather than left to and or or.
		ValidationUtils.checkNull(macAddressFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// Source Mac Address matching component. If filter is empty, then do not add. Otherwise add.
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceMacAddressMatcher = null;
		// Built for every match type except DESTINATION, with the destination ranges merged in for
		// SOURCE_OR_DESTINATION.
		if (macAddressFilter.getMatchType() != SourceDestinationMatchType.DESTINATION) {
			final List<MacAddressRange> macAddressList = new ArrayList<>();
			macAddressList.addAll(macAddressFilter.getSourceValuesList());

			if (macAddressFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
					&& macAddressFilter.getDestinationValuesList() != null && macAddressFilter.getDestinationValuesList().size() > 0) {
				macAddressList.addAll(macAddressFilter.getDestinationValuesList());
			}

			// An empty list leaves the source MAC matcher null.
			if (macAddressList.size() > 0) {
				sourceMacAddressMatcher = matchers.validatorMatcher(new SrcMacAddressValidator(macAddressList, matchNoData), matchValue);
			}
		}

		// Now the destination Mac Address matching component
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destMacAddressMatcher = null;
		// Built for every match type except SOURCE, with the source ranges merged in for
		// SOURCE_OR_DESTINATION.
		if (macAddressFilter.getMatchType() != SourceDestinationMatchType.SOURCE) {
			final List<MacAddressRange> macAddressList = new ArrayList<>();
			macAddressList.addAll(macAddressFilter.getDestinationValuesList());

			if (macAddressFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION && //
					macAddressFilter.getSourceValuesList() != null && macAddressFilter.getSourceValuesList().size() > 0) {
				macAddressList.addAll(macAddressFilter.getSourceValuesList());
			}

			if (macAddressList.size() > 0) {
				destMacAddressMatcher = matchers.validatorMatcher(new DstMacAddressValidator(macAddressList, matchNoData), matchValue);
			}
		}

		switch (macAddressFilter.getMatchType()) {
		case SOURCE:
		case DESTINATION:
		case SOURCE_AND_DESTINATION:
			// SOURCE, DESTINATION and SOURCE_AND_DESTINATION AND the two sides when a source
			// matcher exists. Otherwise they take the destination matcher, which may itself be
			// null.
			matcher = sourceMacAddressMatcher;
			if (matcher != null) {
				matcher = matchers.and(matcher, destMacAddressMatcher);
			} else {
				matcher = destMacAddressMatcher;
			}
			break;
		case SOURCE_OR_DESTINATION:
		default:
			// SOURCE_OR_DESTINATION, and any other type including bidirectional, ORs the sides
			// when both exist and otherwise uses whichever one exists. If neither exists, the
			// result is null.
			if (sourceMacAddressMatcher != null && destMacAddressMatcher != null) {
				sourceMacAddressMatcher = matchers.or(sourceMacAddressMatcher, destMacAddressMatcher);
			} else if (sourceMacAddressMatcher == null && destMacAddressMatcher != null) {
				sourceMacAddressMatcher = destMacAddressMatcher;
			}
			matcher = sourceMacAddressMatcher;
			break;
		}

		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getVlanSourceDestinationMatcher(
			final ResolvedVlanSourceDestinationFilter vlanFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Same structure as the MAC address builder, applied to VLAN id ranges.
		ValidationUtils.checkNull(vlanFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		// Source Vlan Id matching component. If filter is empty, then do not add. Otherwise add.
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceVlanMatcher = null;
		// Built for every match type except DESTINATION, with the destination ids merged in for
		// SOURCE_OR_DESTINATION.
		if (vlanFilter.getMatchType() != SourceDestinationMatchType.DESTINATION) {
			final List<ShortRange> vlanIdList = new ArrayList<>();
			vlanIdList.addAll(vlanFilter.getSourceValuesList());

			if (vlanFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION && //
					vlanFilter.getDestinationValuesList() != null && vlanFilter.getDestinationValuesList().size() > 0) {
				vlanIdList.addAll(vlanFilter.getDestinationValuesList());
			}

			// An empty list leaves the source VLAN matcher null.
			if (vlanIdList.size() > 0) {
				sourceVlanMatcher = matchers.validatorMatcher(new SrcVlanIdValidator(vlanIdList, matchNoData), matchValue);
			}
		}

		// Now the destination Vlan Id matching component
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destVlanMatcher = null;
		// Built for every match type except SOURCE, with the source ids merged in for
		// SOURCE_OR_DESTINATION.
		if (vlanFilter.getMatchType() != SourceDestinationMatchType.SOURCE) {
			final List<ShortRange> vlanIdList = new ArrayList<>();
			vlanIdList.addAll(vlanFilter.getDestinationValuesList());

			if (vlanFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION && //
					vlanFilter.getSourceValuesList() != null && vlanFilter.getSourceValuesList().size() > 0) {
				vlanIdList.addAll(vlanFilter.getSourceValuesList());
			}

			if (vlanIdList.size() > 0) {
				destVlanMatcher = matchers.validatorMatcher(new DstVlanIdValidator(vlanIdList, matchNoData), matchValue);
			}
		}

		switch (vlanFilter.getMatchType()) {
		case SOURCE:
		case DESTINATION:
		case SOURCE_AND_DESTINATION:
			// AND the sides when a source matcher exists; otherwise take the destination matcher,
			// which may be null.
			matcher = sourceVlanMatcher;
			if (matcher != null) {
				matcher = matchers.and(matcher, destVlanMatcher);
			} else {
				matcher = destVlanMatcher;
			}
			break;
		case SOURCE_OR_DESTINATION:
		default:
			// OR the sides when both exist, otherwise use the one that exists. If neither exists,
			// the result is null.
			if (sourceVlanMatcher != null && destVlanMatcher != null) {
				sourceVlanMatcher = matchers.or(sourceVlanMatcher, destVlanMatcher);
			} else if (sourceVlanMatcher == null && destVlanMatcher != null) {
				sourceVlanMatcher = destVlanMatcher;
			}
			matcher = sourceVlanMatcher;
			break;
		}

		return matcher;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNbarApplicationFilterMatcher(
			final ResolvedNbarApplicationFilter nbarApplicationFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// The NBAR id list goes straight to an exact-match validator; unlike the range-based
		// builders, its emptiness is not checked here.
		ValidationUtils.checkNull(nbarApplicationFilter);

		return matchers.validatorMatcher(new NbarIdValuesExactMatchValidator(nbarApplicationFilter.getValuesList(), matchNoData), matchValue);
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getRtpSsrcFilterMatcher(
			final ResolvedSsrcFilter ssrcFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Same exact-match pattern as the NBAR builder, applied to RTP SSRC values.
		ValidationUtils.checkNull(ssrcFilter);

		return matchers.validatorMatcher(new RtpSsrcValuesExactMatchValidator(ssrcFilter.getValuesList(), matchNoData), matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose packet count meets the threshold of the filter
	 * 
	 * @param packetLossCountFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getPacketLossCountFilterMatcher(
			final ResolvedNFThresholdFilter<Long> packetLossCountFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Only the filter is checked. The anonymous validator below supplies just getValue, while
		// the relational type, threshold and matchNoData come from the filter and the caller.
		ValidationUtils.checkNull(packetLossCountFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				packetLossCountFilter.getRelationalMatchType(), packetLossCountFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				// The value compared against the threshold is the record's packet count.
				return value.getPacketCount();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose loss event count meets the threshold of the filter
	 * 
	 * @param lossEventCountFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getLossEventCountFilterMatcher(
			final ResolvedNFThresholdFilter<Long> lossEventCountFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Same anonymous-subclass pattern as the packet count builder; only the value read from
		// the record differs.
		ValidationUtils.checkNull(lossEventCountFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				lossEventCountFilter.getRelationalMatchType(), lossEventCountFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				// The value compared against the threshold is the loss event count.
				return value.getLossEventCount();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose mean jitter meets the threshold of the filter
	 * 
	 * @param jitterMeanFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getJitterMeanFilterMatcher(
			final ResolvedNFThresholdFilter<Long> jitterMeanFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Threshold builder whose compared value is the mean jitter.
		ValidationUtils.checkNull(jitterMeanFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				jitterMeanFilter.getRelationalMatchType(), jitterMeanFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				return value.getJitterMean();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose maximum jitter meets the threshold of the filter
	 * 
	 * @param jittterMaxFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getJitterMaxFilterMatcher(
			final ResolvedNFThresholdFilter<Long> jittterMaxFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Threshold builder whose compared value is the maximum jitter.
		ValidationUtils.checkNull(jittterMaxFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				jittterMaxFilter.getRelationalMatchType(), jittterMaxFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				return value.getJitterMax();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose minimum jitter meets the threshold of the filter
	 * 
	 * @param jitterMinFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getJitterMinFilterMatcher(
			final ResolvedNFThresholdFilter<Long> jitterMinFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Threshold builder whose compared value is the minimum jitter.
		ValidationUtils.checkNull(jitterMinFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				jitterMinFilter.getRelationalMatchType(), jitterMinFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				return value.getJitterMin();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose round trip time meets the threshold of the filter
	 * 
	 * @param rttFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getRoundTripTimeFilterMatcher(
			final ResolvedNFThresholdFilter<Long> rttFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Threshold builder whose compared value is the round trip time.
		ValidationUtils.checkNull(rttFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				rttFilter.getRelationalMatchType(), rttFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				return value.getRoundTripTime();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	/**
	 * Returns a matcher that will match netflow data whose mean media bit rate meets the threshold of the filter
	 * 
	 * @param meanMediaBitRateFilter
	 *            threshold filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getMeanMediaBitRateFilterMatcher(
			final ResolvedNFThresholdFilter<Long> meanMediaBitRateFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// Threshold builder whose compared value is the mean media bit rate.
		ValidationUtils.checkNull(meanMediaBitRateFilter);

		final ValueThresholdValidator<Long, NFValueObject> validator = new ValueThresholdValidator<Long, NFValueObject>( //
				meanMediaBitRateFilter.getRelationalMatchType(), meanMediaBitRateFilter.getThresholdValue(), matchNoData) {

			@Override
			public Long getValue(final NFValueObject value) {
				return value.getMediaMeanBitRate();
			}

		};

		return matchers.validatorMatcher(validator, matchValue);
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getSwitchedTimeFilterMatcher(
			final ResolvedNFSwitchedTimeFilter switchedTimeFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// FIRST builds only the first-switched check and LAST only the last-switched check. Any
		// other matching mode builds both, and they are ANDed.
		ValidationUtils.checkNull(switchedTimeFilter);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> firstSwitchedTimeMatcher = null;
		if (!switchedTimeFilter.getSwitchedTimeMatching().equals(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.LAST)) {
			firstSwitchedTimeMatcher = matchers.validatorMatcher(new FirstSwitchedTimeValidator(switchedTimeFilter, matchNoData), matchValue);
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> lastSwitchedTimeMatcher = null;
		if (!switchedTimeFilter.getSwitchedTimeMatching().equals(ResolvedNFSwitchedTimeFilter.SwitchedTimeMatching.FIRST)) {
			lastSwitchedTimeMatcher = matchers.validatorMatcher(new LastSwitchedTimeValidator(switchedTimeFilter, matchNoData), matchValue);
		}

		// matcher starts null, so the first and receives the first-switched matcher, which may
		// itself be null, as its other operand.
		matcher = matchers.and(matcher, firstSwitchedTimeMatcher);
		matcher = matchers.and(matcher, lastSwitchedTimeMatcher);
		return matcher;
	}

	/**
	 * Returns a matcher on the data direction of the filter; data without a direction always matches
	 * 
	 * @param dataDirectionFilter
	 *            data direction filter value to get a matcher for
	 * @param matchValue
	 *            match value returned from the matcher if the criteria is met
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getDataDirectionFilterMatcher(
			final ResolvedNFDataDirectionFilter dataDirectionFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {
		// The validator gets true as its second argument whatever matchNoData is.
		ValidationUtils.checkNull(dataDirectionFilter);

		return matchers.validatorMatcher(new NFDataDirectionValidator(dataDirectionFilter.getMatchType(), true), matchValue);
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterEntryMatcher(
			final ResolvedNetflowDisplayFilterSettingsEntry filterEntry, final boolean ignoreFlowSize, final ResolvedColorMappingDefinition matchValue,
			final boolean matchNoData) {
		// Both the entry and the return value are required; the return value is attached to every
		// sub-matcher built below.
		ValidationUtils.checkNull(filterEntry);
		ValidationUtils.checkNull(matchValue);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		/*
		 * Add the mandatory IP version check
		 */
		if (matcher != null) {
			matcher = matchers.and(matcher, getIpVersionMatcher(filterEntry.getIpVersionMatchType(), matchValue, true));
		} else {
			// matcher is still null here, so this branch runs. The IP version matcher, built with
			// matchNoData fixed to true, becomes the base that every other criterion is ANDed
			// onto.
			matcher = getIpVersionMatcher(filterEntry.getIpVersionMatchType(), matchValue, true);
		}

		// A missing filter-on set is treated as an empty one
		Set<FilterOn> filterOnSet;
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the null or
		// empty case uses noneOf instead.
		if (filterEntry.getFilterOnSet() == null || filterEntry.getFilterOnSet().isEmpty()) {
			filterOnSet = EnumSet.noneOf(FilterOn.class);
		} else {
			filterOnSet = EnumSet.copyOf(filterEntry.getFilterOnSet());
		}

		// Each criterion below is added only when its FilterOn flag is set and its filter object
		// is non-null; a flag whose filter is null adds nothing.
		if (filterOnSet.contains(FilterOn.DATA_DIRECTION) && filterEntry.getDataDirectionFilter() != null) {
			final ResolvedNFDataDirectionFilter dataDirectionFilter = filterEntry.getDataDirectionFilter();
			matcher = matchers.and(matcher, getDataDirectionFilterMatcher(dataDirectionFilter, matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.SWITCHED_TIME) && filterEntry.getSwitchedTimeFilter() != null) {
			matcher = matchers.and(matcher, getSwitchedTimeFilterMatcher(filterEntry.getSwitchedTimeFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.PROTOCOL_APPLICATION) && //
				(filterEntry.getProtocolApplicationFilterUuid() != null || filterEntry.getProtocolApplicationFilterSettings() != null)) {
			// This is entered when either the UUID or the settings list is present, and the
			// settings list is what gets passed. The list builder throws if that list is null.
			matcher = matchers.and(matcher, getProtocolPortsEntryListMatcher(filterEntry.getProtocolApplicationFilterSettings(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.IP) && filterEntry.getIpFilter() != null) {
			// The IP filter uses the entry's IP version, so with IPv4_AND_IPv6 getIpFilterMatcher
			// returns null.
			matcher = matchers.and(matcher,
					getIpFilterMatcher(filterEntry.getIpVersionMatchType(), filterEntry.getIpFilter(), matchValue, matchNoData));
		}

		// DSCP has no filter object; the flag alone adds the check with the entry's DSCP value.
		if (filterOnSet.contains(FilterOn.DSCP)) {
			matcher = matchers.and(matcher, getDscpFilterMatcher(filterEntry.getDscpValue(), matchValue, matchNoData));
		}

		// When ignoreFlowSize is true, the flow size criterion is dropped even if it is flagged.
		if (!ignoreFlowSize && filterOnSet.contains(FilterOn.FLOW_SIZE) && filterEntry.getFlowSizeFilter() != null) {
			matcher = matchers.and(matcher, getFlowSizeFilterMatcher(filterEntry.getFlowSizeFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.DEVICE) && filterEntry.getDeviceFilter() != null) {
			// Only the device serial of the device filter is used.
			matcher = matchers.and(matcher, getDeviceFilterMatcherForFilterDevice(filterEntry.getDeviceFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.INTERFACE) && filterEntry.getInterfaceFilter() != null) {
			// The interface builder throws for a direction it does not handle, which aborts the
			// whole entry.
			matcher = matchers.and(matcher, getInterfaceFilterMatcherForFilterDevice(filterEntry.getInterfaceFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.TCP_FLAGS) && filterEntry.getTcpFlagsFilter() != null) {
			matcher = matchers.and(matcher, getTcpFlagsMatcher(filterEntry.getTcpFlagsFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.ASN) && filterEntry.getAsnSourceDestinationFilter() != null) {
			matcher = matchers.and(matcher, getAsnSourceDestinationMatcher(filterEntry.getAsnSourceDestinationFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.NEXT_HOP_IP) && filterEntry.getNextHopIpFilter() != null) {
			// Like the IP filter, the next-hop check uses the entry's IP version to choose the
			// IPv4 or IPv6 validator.
			matcher = matchers.and(matcher,
					getNextHopIpMatcher(filterEntry.getIpVersionMatchType(), filterEntry.getNextHopIpFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.IPV6_FLOW_LABEL) && filterEntry.getIpv6FlowLabelFilter() != null) {
			// Returns null when the label list is empty.
			matcher = matchers.and(matcher, getIpv6FlowLabelMatcher(filterEntry.getIpv6FlowLabelFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.MAC_ADDRESS) && filterEntry.getMacAddressFilter() != null) {
			// May return null when neither MAC list has values.
			matcher = matchers.and(matcher, getMacAddressSourceDestinationMatcher(filterEntry.getMacAddressFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.VLAN_ID) && filterEntry.getVlanFilter() != null) {
			// May return null when neither VLAN list has values.
			matcher = matchers.and(matcher, getVlanSourceDestinationMatcher(filterEntry.getVlanFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.COUNTRY) && filterEntry.getCountryFilter() != null) {
			// Country lists follow the same source/destination rules as the ASN filter.
			matcher = matchers.and(matcher, getCountryFilterMatcher(filterEntry.getCountryFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.SSRC) && filterEntry.getSsrcFilter() != null) {
			matcher = matchers.and(matcher, getRtpSsrcFilterMatcher(filterEntry.getSsrcFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.NBAR_APPLICATION) && filterEntry.getNbarApplicationFilter() != null) {
			matcher = matchers.and(matcher, getNbarApplicationFilterMatcher(filterEntry.getNbarApplicationFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.PACKET_LOSS_COUNT) && filterEntry.getPacketLossCountFilter() != null) {
			// The packet loss count filter is compared with the record's packet count.
			matcher = matchers.and(matcher, getPacketLossCountFilterMatcher(filterEntry.getPacketLossCountFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.LOSS_EVENT_COUNT) && filterEntry.getLossEventCountFilter() != null) {
			matcher = matchers.and(matcher, getLossEventCountFilterMatcher(filterEntry.getLossEventCountFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.JITTER_MEAN) && filterEntry.getJitterMeanFilter() != null) {
			matcher = matchers.and(matcher, getJitterMeanFilterMatcher(filterEntry.getJitterMeanFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.JITTER_MAX) && filterEntry.getJitterMaxFilter() != null) {
			matcher = matchers.and(matcher, getJitterMaxFilterMatcher(filterEntry.getJitterMaxFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.JITTER_MIN) && filterEntry.getJitterMinFilter() != null) {
			matcher = matchers.and(matcher, getJitterMinFilterMatcher(filterEntry.getJitterMinFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.ROUND_TRIP_TIME) && filterEntry.getRoundTripTimeFilter() != null) {
			matcher = matchers.and(matcher, getRoundTripTimeFilterMatcher(filterEntry.getRoundTripTimeFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.MEAN_MEDIA_BIT_RATE) && filterEntry.getMeanMediaBitRateFilter() != null) {
			matcher = matchers.and(matcher, getMeanMediaBitRateFilterMatcher(filterEntry.getMeanMediaBitRateFilter(), matchValue, matchNoData));
		}

		if (filterOnSet.contains(FilterOn.DATA_RECORD) && filterEntry.getDataRecordFilter() != null) {
			// The data record and query filter builders take no matchNoData flag.
			matcher = matchers.and(matcher, getDataRecordFilterMatcher(filterEntry.getDataRecordFilter(), matchValue));
		}

		if (filterOnSet.contains(FilterOn.FILTER) && filterEntry.getFilters() != null) {
			matcher = matchers.and(matcher, getFilterMatcher(filterEntry.getFilters(), matchValue));
		}
		// Each and wraps the chain built so far, so the IP version matcher sits innermost.
		return matcher;

	}

	/**
	 * Builds a matcher that matches the show entries of the list and does not match any of its hide entries. When no
	 * entry produces a matcher, a match-all matcher returning returnValueMatchAll is used. The data direction and
	 * switched time duration filters, when given, are added on top.
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterEntryListMatcher(
			final List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntryList, final boolean ignoreFlowSize,
			final ResolvedNFSwitchedTimeDurationFilter switchedTimeDurationFilter, final ResolvedNFDataDirectionFilter dataDirectionFilter,
			final ResolvedColorMappingDefinition returnValueMatchAll, final ResolvedColorMappingDefinition returnValueHideMatchesOnly,
			final boolean matchNoData, final UUID displayFilterUUID) {

		// The list and both return values are required. The duration filter, data direction filter
		// and UUID are not checked.
		ValidationUtils.checkNull(filterEntryList);
		ValidationUtils.checkNull(returnValueMatchAll);
		ValidationUtils.checkNull(returnValueHideMatchesOnly);

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> hideMatcher = null;
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> showMatcher = null;

		// Recomputed for each entry: the entry's own label and color, or the default remaining
		// setting when the entry has no color mapping.
		ResolvedColorMappingDefinition matchReturnValue;
		for (int i = 0; i < filterEntryList.size(); i++) {
			final ResolvedNetflowDisplayFilterSettingsEntry entry = filterEntryList.get(i);

			if (entry.getColorMappingDefinition() == null) {
				matchReturnValue = ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting();
			} else {
				// A new definition is built from the label and color only.
				matchReturnValue = ResolvedColorMappingDefinition.newInstance( //
						entry.getColorMappingDefinition().getLabel(), //
						entry.getColorMappingDefinition().getColor());
			}

			// Show entries return their own color mapping. Every other action is treated as hide
			// and returns returnValueHideMatchesOnly instead.
			if (entry.getFilterEntryAction() == FilterEntryAction.SHOW) {
				// Show entries are ORed, so a record matched by any show entry counts as shown.
				showMatcher = matchers.or( //
						showMatcher, //
						getNetflowDisplayFilterEntryMatcher( //
								entry, //
								ignoreFlowSize, //
								matchReturnValue, //
								matchNoData));
			} else {
				// Non-show entries are skipped when ignoring flow size if the entry is solely a flow size entry.
				if (!ignoreFlowSize || //
						(ignoreFlowSize && entry.getFilterOnSet() != null && (entry.getFilterOnSet().size() == 1 && !entry.getFilterOnSet().contains(FilterOn.FLOW_SIZE)
								|| entry.getFilterOnSet().size() > 1))) {

					// With ignoreFlowSize true, a hide entry flagged {FLOW_SIZE} is skipped, while
					// {IP} and {FLOW_SIZE, IP} are kept. A null or empty flag set is skipped. A
					// kept mixed entry still loses its flow size part inside the entry matcher.
					hideMatcher = matchers.or( //
							hideMatcher, //
							getNetflowDisplayFilterEntryMatcher( //
									entry, //
									ignoreFlowSize, //
									returnValueHideMatchesOnly, //
									matchNoData));
				}
			}
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> result;
		// The combined matcher requires a show match and no hide match.
		result = matchers.and(matchers.not(hideMatcher), showMatcher);
		// When combining the hide and show parts yields null, a match-all matcher returning
		// returnValueMatchAll takes its place.
		if (result == null && returnValueMatchAll != null) {
			result = matchers.matchAll(returnValueMatchAll);
		}
		if (dataDirectionFilter != null) {
			// The data direction check always passes true for no-data records and returns
			// NO_COLOR_MAPPING_RETURN_VALUE instead of an entry's color.
			final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> dataDirectionMatcher = matchers.validatorMatcher( //
					new NFDataDirectionValidator(dataDirectionFilter.getMatchType(), true), //
					NFDisplayFilterAttributeMatcherFactory.NO_COLOR_MAPPING_RETURN_VALUE);
			// The check is ANDed in front of the display result, so records must pass it as well.
			result = matchers.and(dataDirectionMatcher, result);
		}
		if (switchedTimeDurationFilter != null) {
			final ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> switchedTimeDurationMatcher = matchers
					.validatorMatcher(
							new SwitchedTimeDurationValidator(switchedTimeDurationFilter.getMatchType(), switchedTimeDurationFilter.getDuration(),
									matchNoData),
							NFDisplayFilterAttributeMatcherFactory.NO_COLOR_MAPPING_RETURN_VALUE);
			// Added last, so it wraps the data direction check as well as the display result.
			result = matchers.and(switchedTimeDurationMatcher, result);
		}
		return result;
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterMatcher(
			final ResolvedNFDisplayFilter displayFilter, final ResolvedColorMappingDefinition returnValueMatchAll,
			final ResolvedColorMappingDefinition returnValueHideMatchesOnly, final boolean matchNoData) {

		// Flow size is honored, and neither a duration nor a data direction filter is added.
		ValidationUtils.checkNull(displayFilter);

		// displayFilter.getUuid() is forwarded as displayFilterUUID.
		return getNetflowDisplayFilterEntryListMatcher( //
				displayFilter.getFilterEntries(), //
				false, //
				null, //
				null, //
				returnValueMatchAll, //
				returnValueHideMatchesOnly, //
				matchNoData, //
				displayFilter.getUuid());
	}

	/**
	 * Similar to getNetflowDisplayFilterMatcher, except this ensures additional criteria about flow duration is included
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterFlowDurationMatcher(
			final ResolvedNFDisplayFilter displayFilter, final ResolvedNFSwitchedTimeDurationFilter switchedTimeDurationFilter,
			final ResolvedColorMappingDefinition returnValueMatchAll, final ResolvedColorMappingDefinition returnValueHideMatchesOnly,
			final boolean matchNoData) {

		// The duration filter is required here, unlike in the list builder, where null means no
		// duration check.
		ValidationUtils.checkNull(displayFilter);
		ValidationUtils.checkNull(switchedTimeDurationFilter);

		// The only difference from getNetflowDisplayFilterMatcher is that the duration filter is
		// passed.
		return getNetflowDisplayFilterEntryListMatcher( //
				displayFilter.getFilterEntries(), //
				false, //
				switchedTimeDurationFilter, //
				null, //
				returnValueMatchAll, //
				returnValueHideMatchesOnly, //
				matchNoData, //
				displayFilter.getUuid());
	}

	/**
	 * Same as getNetflowDisplayFilterMatcher except for the fact that it IGNORES flow size
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterMatcherWithoutFlowSize(
			final ResolvedNFDisplayFilter displayFilter, final ResolvedColorMappingDefinition returnValueMatchAll,
			final ResolvedColorMappingDefinition returnValueHideMatchesOnly, final boolean matchNoData) {

		// Passing true for ignoreFlowSize drops flow size criteria from every entry and skips hide
		// entries flagged only for flow size.
		ValidationUtils.checkNull(displayFilter);

		return getNetflowDisplayFilterEntryListMatcher( //
				displayFilter.getFilterEntries(), //
				true, //
				null, //
				null, //
				returnValueMatchAll, //
				returnValueHideMatchesOnly, //
				matchNoData, //
				displayFilter.getUuid());
	}

	/**
	 * Same as getNetflowDisplayFilterFlowDurationMatcher except for the fact that it IGNORES flow size
	 */
	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSize(
			final ResolvedNFDisplayFilter displayFilter, final ResolvedNFSwitchedTimeDurationFilter switchedTimeDurationFilter,
			final ResolvedColorMappingDefinition returnValueMatchAll, final ResolvedColorMappingDefinition returnValueHideMatchesOnly,
			final boolean matchNoData) {

		// Combines both variations: flow size is ignored and a duration filter is required.
		ValidationUtils.checkNull(displayFilter);
		ValidationUtils.checkNull(switchedTimeDurationFilter);

		return getNetflowDisplayFilterEntryListMatcher( //
				displayFilter.getFilterEntries(), //
				true, //
				switchedTimeDurationFilter, //
				null, //
				returnValueMatchAll, //
				returnValueHideMatchesOnly, //
				matchNoData, //
				displayFilter.getUuid());
	}

	public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getCountryFilterMatcher(
			final ResolvedCountryNameFilter countryFilter,
			final ResolvedColorMappingDefinition matchValue, final boolean matchNoData) {

		// A null country filter throws before any list is read.
		if (countryFilter == null) {
			throw new IllegalArgumentException("countryFilter is null");
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = null;

		/*
		 * Source country matching component. If filter is empty, then do not add. Otherwise add.
		 */
		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> sourceCountryMatcher = null;
		// Built for every match type except DESTINATION. For SOURCE_OR_DESTINATION the destination
		// names are appended.
		if (countryFilter.getMatchType() != SourceDestinationMatchType.DESTINATION) {
			final List<String> countryList = new ArrayList<>();
			countryList.addAll(countryFilter.getSourceValuesList());

			if (countryFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION
					&& countryFilter.getDestinationValuesList() != null && countryFilter.getDestinationValuesList().size() > 0) {
				countryList.addAll(countryFilter.getDestinationValuesList());
			}

			// An empty list leaves the source country matcher null.
			if (countryList.size() > 0) {
				sourceCountryMatcher = matchers.validatorMatcher(new SrcCountryValidator(countryList, matchNoData), matchValue);
			}
		}

		ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> destCountryMatcher = null;
		// Built for every match type except SOURCE, with the source names appended for
		// SOURCE_OR_DESTINATION.
		if (countryFilter.getMatchType() != SourceDestinationMatchType.SOURCE) {
			final List<String> countryList = new ArrayList<>();
			countryList.addAll(countryFilter.getDestinationValuesList());

			if (countryFilter.getMatchType() == SourceDestinationMatchType.SOURCE_OR_DESTINATION && countryFilter.getSourceValuesList() != null
					&& countryFilter.getSourceValuesList().size() > 0) {
				countryList.addAll(countryFilter.getSourceValuesList());
			}

			if (countryList.size() > 0) {
				destCountryMatcher = matchers.validatorMatcher(new DstCountryValidator(countryList, matchNoData), matchValue);
			}
		}

		// The bidirectional type has no case here and falls to default, so it is treated like
		// SOURCE_OR_DESTINATION.
		switch (countryFilter.getMatchType()) {
		case SOURCE:
		case DESTINATION:
		case SOURCE_AND_DESTINATION:
			// matcher starts null, so the first and receives the source side as its other operand.
			matcher = matchers.and(matcher, sourceCountryMatcher);
			matcher = matchers.and(matcher, destCountryMatcher);
			break;
		case SOURCE_OR_DESTINATION:
		default:
			sourceCountryMatcher = matchers.or(sourceCountryMatcher, destCountryMatcher);
			matcher = matchers.and(matcher, sourceCountryMatcher);
			break;
		}

		return matcher;
	}

	/**
	 * Replaces the stored restriction id; null is not rejected.
	 */
	public void setFilterRestrictionOn(final UUID filterRestrictionId) {
		this.filterRestrictionId = filterRestrictionId;
	}

}
