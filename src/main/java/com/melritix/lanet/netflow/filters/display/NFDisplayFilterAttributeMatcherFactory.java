/*
 * Builds value matchers over NFValueObject for each kind of netflow display filter attribute by
 * delegating to one NFDisplayFilterReturnObjectMatcherFactory, always supplying the shared
 * no-color-mapping definition as the return value. Most getters pass the delegate's matcher
 * through a ValueMatchers helper so callers receive a plain ValueMatcher. The five methods at the
 * end instead return the delegate's ReturnObjectValueMatcher unwrapped, typed to
 * ResolvedColorMappingDefinition. The matchNoData flag and the resolved filter arguments pass
 * through unchanged. A filter restriction given to setFilterRestrictionOn is forwarded to that
 * same delegate, which every getter here calls.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValueMatcher;
import com.melritix.lanet.commons.core.netflow.filter.ResolvedNFSwitchedTimeFilter;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedAsnSourceDestinationFilter;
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
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFSwitchedTimeDurationFilter;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class NFDisplayFilterAttributeMatcherFactory implements Serializable {
  /**
   * Single delegate that builds each matcher. It is created once in the constructor and shared by
   * every getter, so the restriction passed through setFilterRestrictionOn reaches the same object
   * that every later getter call uses.
   */
  private final NFDisplayFilterReturnObjectMatcherFactory factory;
  /**
   * Helper used by the wrapping getters to turn the delegate's ReturnObjectValueMatcher into the
   * ValueMatcher type those getters return; the last five getters skip it.
   */
  private final ValueMatchers<NFValueObject> matchers = new ValueMatchers<NFValueObject>();

  /**
   * Fixed return value handed to the delegate by every getter, so matchers built here carry no
   * per-filter color. Being static, one instance is shared by all instances of this factory.
   */
  public static final ResolvedColorMappingDefinition NO_COLOR_MAPPING_RETURN_VALUE = ResolvedColorMappingDefinition.newInstance("No Color Mapping", Color.BLACK);

  /**
   * Takes no arguments, so the delegate always starts as a fresh default instance, and nothing
   * reaches it from outside until setFilterRestrictionOn is called.
   */
  public NFDisplayFilterAttributeMatcherFactory() {
    this.factory = new NFDisplayFilterReturnObjectMatcherFactory();
  }

  /**
   * Passes the DSCP value straight through with no range check here; a value such as 46 or -1
   * reaches the delegate unchanged, and only the delegate interprets it.
   */
  public ValueMatcher<NFValueObject> getDscpFilterMatcher(int dscpFilterValue, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getDscpFilterMatcher(dscpFilterValue, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * The interface filter is not checked for null here and goes to the delegate as-is.
   */
  public ValueMatcher<NFValueObject> getInterfaceFilterMatcherForFilterDevice(ResolvedFlowInterfaceFilter interfaceFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getInterfaceFilterMatcherForFilterDevice(interfaceFilter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Matches on IP version alone. The same IpVersionMatchType is also the first argument of
   * getIpFilterMatcher and getNextHopIpMatcher, which pair it with an address filter.
   */
  public ValueMatcher<NFValueObject> getIpVersionMatcher(IpVersionMatchType ipVersionMatch, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getIpVersionMatcher(ipVersionMatch, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getIpFilterMatcher(IpVersionMatchType ipVersionMatch, ResolvedIpAddressSourceDestinationFilter ipFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getIpFilterMatcher(ipVersionMatch, ipFilter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getFlowSizeFilterMatcher(ResolvedFlowSizeFilter sizeFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getFlowSizeFilterMatcher(sizeFilter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getProtocolPortsEntryMatcher(ResolvedL4ProtocolPortsEntry filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getProtocolPortsEntryMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Hands the whole list to the delegate in one call, so how entries combine is decided there, not
   * here; an empty or null list is passed on as given.
   */
  public ValueMatcher<NFValueObject> getProtocolPortsEntryListMatcher(List<ResolvedL4ProtocolPortsEntry> filters, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getProtocolPortsEntryListMatcher(filters, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getTcpFlagsMatcher(ResolvedTcpFlagsFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getTcpFlagsMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getAsnSourceDestinationMatcher(ResolvedAsnSourceDestinationFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getAsnSourceDestinationMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getNextHopIpMatcher(IpVersionMatchType ipVersionMatch, ResolvedNextHopIpFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getNextHopIpMatcher(ipVersionMatch, filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getIpv6FlowLabelMatcher(ResolvedIpv6FlowLabelFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getIpv6FlowLabelMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getMacAddressSourceDestinationMatcher(ResolvedMacAddressSourceDestinationFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getMacAddressSourceDestinationMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getVlanSourceDestinationMatcher(ResolvedVlanSourceDestinationFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getVlanSourceDestinationMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * The delegate method called here is getNbarApplicationFilterMatcher, and getRtpSsrcMatcher
   * below calls getRtpSsrcFilterMatcher, so the public and delegate names differ for these two.
   */
  public ValueMatcher<NFValueObject> getNbarApplicationMatcher(ResolvedNbarApplicationFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getNbarApplicationFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getRtpSsrcMatcher(ResolvedSsrcFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getRtpSsrcFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * From here through getMeanMediaBitRateFilterMatcher, each threshold getter takes a
   * ResolvedNFThresholdFilter<Long> and differs only in which delegate method it calls. Adding a
   * metric therefore needs both a delegate method and a wrapper of this shape.
   */
  public ValueMatcher<NFValueObject> getPacketLossCountFilterMatcher(ResolvedNFThresholdFilter<Long> rtpPacketLossCountFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getPacketLossCountFilterMatcher(rtpPacketLossCountFilter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getLossEventCountFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getLossEventCountFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getJitterMeanFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getJitterMeanFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getJitterMaxFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getJitterMaxFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getJitterMinFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getJitterMinFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getRoundTripTimeFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getRoundTripTimeFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getMeanMediaBitRateFilterMatcher(ResolvedNFThresholdFilter<Long> filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getMeanMediaBitRateFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  public ValueMatcher<NFValueObject> getSwitchedTimeFilterMatcher(ResolvedNFSwitchedTimeFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getSwitchedTimeFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Uses the direction filter on its own. getNetflowDisplayFilterEntryListMatcher can combine it
   * with filter entries, while the Test variant of that method passes null in its place.
   */
  public ValueMatcher<NFValueObject> getDataDirectionFilterMatcher(ResolvedNFDataDirectionFilter filter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getDataDirectionFilterMatcher(filter, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Wrapped counterpart of getNetflowDisplayFilterEntryListMatcher that takes no direction filter.
   * It passes null for the direction and for the final delegate argument, and the no-color
   * constant for both return-value parameters. For example, entries [A] with ignoreFlowSize=true
   * and a duration filter D reach the delegate as (entries, true, D, null, NO_COLOR, NO_COLOR,
   * matchNoData, null).
   */
  public ValueMatcher<NFValueObject> getNetflowDisplayFilterEntryListMatcherTest(List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
      boolean ignoreFlowSize, ResolvedNFSwitchedTimeDurationFilter durationFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(factory.getNetflowDisplayFilterEntryListMatcher(
        filterEntries, ignoreFlowSize, durationFilter, null, NO_COLOR_MAPPING_RETURN_VALUE,
        NO_COLOR_MAPPING_RETURN_VALUE, matchNoData, null));
  }

  /**
   * Wrapped form of getNetflowDisplayFilterMatcher; both return-value parameters of the delegate
   * get the same no-color constant.
   */
  public ValueMatcher<NFValueObject> getNetflowDisplayFilterMatcherTest(ResolvedNFDisplayFilter displayFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(
        factory.getNetflowDisplayFilterMatcher(displayFilter, NO_COLOR_MAPPING_RETURN_VALUE,
            NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Adds a switched time duration filter to the whole display filter; this is the wrapped form of
   * getNetflowDisplayFilterFlowDurationMatcher.
   */
  public ValueMatcher<NFValueObject> getNetflowDisplayFilterFlowDurationMatcherTest(ResolvedNFDisplayFilter displayFilter, ResolvedNFSwitchedTimeDurationFilter durationFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(
        factory.getNetflowDisplayFilterFlowDurationMatcher(displayFilter, durationFilter, NO_COLOR_MAPPING_RETURN_VALUE,
            NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Wrapped form of getNetflowDisplayFilterMatcherWithoutFlowSize, for display filters where flow
   * size must be left out of matching.
   */
  public ValueMatcher<NFValueObject> getNetflowDisplayFilterMatcherWithoutFlowSizeTest(ResolvedNFDisplayFilter displayFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(
        factory.getNetflowDisplayFilterMatcherWithoutFlowSize(displayFilter, NO_COLOR_MAPPING_RETURN_VALUE,
            NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Wrapped form of getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSize, combining the
   * duration filter with leaving flow size out.
   */
  public ValueMatcher<NFValueObject> getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSizeTest(ResolvedNFDisplayFilter displayFilter,
      ResolvedNFSwitchedTimeDurationFilter durationFilter, boolean matchNoData) {
    return matchers.getWrappedReturnObjectValueMatcher(
        factory.getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSize(displayFilter, durationFilter,
            NO_COLOR_MAPPING_RETURN_VALUE, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData));
  }

  /**
   * Returns the delegate's ReturnObjectValueMatcher so the caller can read the
   * ResolvedColorMappingDefinition result. Unlike the Test variant, it forwards directionFilter;
   * the final delegate argument is still always null.
   */
  public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterEntryListMatcher(List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries,
      boolean ignoreFlowSize, ResolvedNFSwitchedTimeDurationFilter durationFilter, ResolvedNFDataDirectionFilter directionFilter, boolean matchNoData) {
    return factory.getNetflowDisplayFilterEntryListMatcher(
        filterEntries, ignoreFlowSize, durationFilter, directionFilter,
        NO_COLOR_MAPPING_RETURN_VALUE, NO_COLOR_MAPPING_RETURN_VALUE,
        matchNoData, null);
  }

  /**
   * Returns the delegate's matcher without wrapping. The four unwrapped display filter getters
   * mirror the four Test getters above one for one and differ only in return type.
   */
  public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterMatcher(ResolvedNFDisplayFilter displayFilter, boolean matchNoData) {
    return factory.getNetflowDisplayFilterMatcher(displayFilter, NO_COLOR_MAPPING_RETURN_VALUE,
        NO_COLOR_MAPPING_RETURN_VALUE, matchNoData);
  }

  public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterFlowDurationMatcher(ResolvedNFDisplayFilter displayFilter,
      ResolvedNFSwitchedTimeDurationFilter durationFilter, boolean matchNoData) {
    return factory.getNetflowDisplayFilterFlowDurationMatcher(displayFilter, durationFilter, NO_COLOR_MAPPING_RETURN_VALUE,
        NO_COLOR_MAPPING_RETURN_VALUE, matchNoData);
  }

  public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterMatcherWithoutFlowSize(ResolvedNFDisplayFilter displayFilter, boolean matchNoData) {
    return factory.getNetflowDisplayFilterMatcherWithoutFlowSize(displayFilter, NO_COLOR_MAPPING_RETURN_VALUE,
        NO_COLOR_MAPPING_RETURN_VALUE, matchNoData);
  }

  public ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSize(ResolvedNFDisplayFilter displayFilter,
      ResolvedNFSwitchedTimeDurationFilter durationFilter, boolean matchNoData) {
    return factory.getNetflowDisplayFilterFlowDurationMatcherWithoutFlowSize(displayFilter, durationFilter,
        NO_COLOR_MAPPING_RETURN_VALUE, NO_COLOR_MAPPING_RETURN_VALUE, matchNoData);
  }

  /**
   * Forwards the restriction UUID to the shared delegate and changes nothing else here. Whether
   * matchers already built see the restriction depends on the delegate.
   */
  public void setFilterRestrictionOn(UUID filterRestrictionUuid) {
    factory.setFilterRestrictionOn(filterRestrictionUuid);
  }
}
