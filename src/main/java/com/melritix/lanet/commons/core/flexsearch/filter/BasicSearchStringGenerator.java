/*
 * Turns a FlexFilterEntry into a flex search string. The entry's expression strings are joined
 * with OR. Each filter element chain then becomes an AND-joined run of path, operator and value
 * clauses, and the chains are joined with OR. Parentheses are added only where several items at
 * one level sit next to another level. A static order map, built once at class load, fixes the
 * order in which a chain's clauses are written, so the same elements yield the same string
 * whatever order they arrive in. Paths come from FlexNamingTrees.FLOW and value text from
 * FlexFilterElementValueConversionUtils.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for generating basic flex search strings to be used as part of an advanced search
 */
public class BasicSearchStringGenerator {

  private static final Logger  LOGGER                = LogManager.getLogger();
  /**
   * generateSearchString writes each string it builds through this debug logger, made by
   * createThrottled, on any call that reaches the end of its main path.
   */
  private static final MsgLogger FLEX_SEARCH_GENERATED = Log4jMsgLoggers.createThrottled(LOGGER, Level.DEBUG,
      "Generated flex search string: %1$s", 1000L);
  /**
   * The keys give the fixed order in which a chain's filter elements are written;
   * generateSearchString reads only the key order, never the values. An element whose id is not
   * among these keys is never written into a search string.
   */
  private static final Map<InfoElementId, InfoElement<?>> ELEMENT_DISPLAY_ORDER_MAP;
  static
  {
    // Build and populate a map that preserves the order of insertion: the well-known elements first,
    // followed by all remaining elements in ascending id order
    //
    final Map<InfoElementId, InfoElement<?>> allInfoElementsMap         = new HashMap<>(SnmpInfoElements.getInfoElementMap());
    // LinkedHashMap keeps insertion order, and that order is the display order; it is sized for
    // every element up front.
    final Map<InfoElementId, InfoElement<?>> elementDisplayOrderMap = new LinkedHashMap<>(allInfoElementsMap.size());

    InfoElementId                            infoElementId;
    InfoElement<?>                           infoElement;

    // Each remove-then-put pair moves one well-known element out of the working copy and appends
    // it to the display order, so the order of these pairs is the order in which their clauses are
    // written.
    infoElementId = SnmpInfoElements.DEVICE_SYSTEM_NAME.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.DEVICE_SERIAL.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.INTERFACE_NAME.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.INTERFACE_INDEX.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.OUTPUT_SNMP.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.RTP_SSRC.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_MASK_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.IPV4_SRC_ADDR.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.SRC_MASK.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.IPV4_DST_ADDR.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.DST_MASK.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.APPLICATION_NAME.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.APPLICATION_ID.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.PROTOCOL.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.L4_SRC_PORT.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.L4_DST_PORT.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_TOS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_AS_COMBINED.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.SRC_AS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.DST_AS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.INGRESS_ACL_ID.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.EGRESS_ACL_ID.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.IPV4_BR_ADDR.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.PFR_REASON_ID.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.POLICY_QOS_CLASSIFICATION_HIERARCHY.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.AVC_HOST.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.LIVEACTION_HTTP_HOST.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.WIRELESS_SSID.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    infoElementId = SnmpInfoElements.FLOW_SAMPLER_MODE.getId();
    infoElement   = allInfoElementsMap.remove(infoElementId);
    elementDisplayOrderMap.put(infoElementId, infoElement);

    // The well-known ids were already removed from the working copy, so this difference holds just
    // the ids not yet placed.
    final Set<InfoElementId>  remainingElementIds = CollectionUtils.setDifference(allInfoElementsMap.keySet(), elementDisplayOrderMap.keySet());
    final List<InfoElementId> sortedRemainingIds  = new ArrayList<>(remainingElementIds);

    // Sorting by numeric id makes the tail of the order the same on every run, since a HashMap key
    // set has no defined order; ids 300, 12 and 95, for example, are placed as 12, 95, 300.
    Collections.sort(sortedRemainingIds, new Comparator<InfoElementId>()
    {
      @Override
      public int compare(final InfoElementId o1, final InfoElementId o2)
      {
        // The actual numerical value of the IE id is not important, simply a consistent ascending order is needed
        //
        return Long.compare(o1.getValue(), o2.getValue());
      }
    });

    for (final InfoElementId sortedRemainingId : sortedRemainingIds)
    {
      // Removing each id as it is placed leaves the working copy empty once the loop ends.
      infoElement   = allInfoElementsMap.remove(sortedRemainingId);
      elementDisplayOrderMap.put(sortedRemainingId, infoElement);
    }

    // Make entire map immutable
    //
    ELEMENT_DISPLAY_ORDER_MAP = Collections.unmodifiableMap(elementDisplayOrderMap);
  };

	/**
	 * These separators carry surrounding spaces, so clauses read as "a & b" and "a | b".
	 */
	public static final String AND = " & ";
	public static final String OR = " | ";

	/**
	 * Operator text goes between a path and its value with no spaces, as in path=value.
	 */
	private static final String EQUALS = "=";
	private static final String NOT_EQUALS = "!=";
	private static final String GREATER_THAN = ">";
	private static final String LESS_THAN = "<";

	/**
	 * Indexes a chain's elements by info element id, so the writer can look each one up while
	 * walking the display order and remove it once written. Two elements with the same id collapse
	 * to the last one, so only that one is written. Empty input gives the immutable empty map, but
	 * generateSearchString only calls this with a non-empty list.
	 */
	private Map<InfoElementId, FlexFilterElement<?>> createInfoElementIdMapFromFlexFilterElements(
			Collection<FlexFilterElement<?>> flexFilterElements) {
		final Map<InfoElementId, FlexFilterElement<?>> infoElementIdToFlexFilterElementMap;
		if (!flexFilterElements.isEmpty()) {
			infoElementIdToFlexFilterElementMap = new HashMap<>(flexFilterElements.size());

			for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
				InfoElement<?> infoElement = flexFilterElement.getInfoElement();
				final InfoElementId infoElementId = infoElement.getId();
				infoElementIdToFlexFilterElementMap.put(infoElementId, flexFilterElement);
			}
		} else {
			infoElementIdToFlexFilterElementMap = Collections.emptyMap();
		}
		return infoElementIdToFlexFilterElementMap;
	}

	/**
	 * Generates a flex search string
	 *
	 * @param flexFilterEntry the filter entry to convert, may be null
	 * @return basic search string for the given flex filter entry
	 */
	public String generateSearchString(final FlexFilterEntry flexFilterEntry) {
		// A null entry, or one with neither expressions nor chains, yields the empty string.
		if (flexFilterEntry != null) {
			final List<String> flexExpressionStrings = flexFilterEntry.getEntityExpressionStrings();
			final List<FlexFilterElementChain> flexFilterElementChains = flexFilterEntry.getFilterElementChains();

			if (flexExpressionStrings.isEmpty() && flexFilterElementChains.isEmpty()) {
				return "";
			}

			final StringBuilder searchString = new StringBuilder();

			// Expressions [a, b] followed by chains start as "(a | b) & ", while a single
			// expression a is written bare as "a & ".
			if (!flexExpressionStrings.isEmpty()) {
				// Flex expressions are joined together with OR and get wrapped in parens if there is more than one
				// and filter element chains follow
				final boolean usePrefixAndSuffix = flexExpressionStrings.size() > 1 & !flexFilterElementChains.isEmpty();
				// Start wrapper
				if (usePrefixAndSuffix) {
					searchString.append("(");
				}

				// Process expressions
				for (final Iterator<String> iterator = flexExpressionStrings.listIterator(); iterator.hasNext(); ) {
					final String entityExpressionString = iterator.next();
					searchString.append(entityExpressionString);
					if (iterator.hasNext()) {
						searchString.append(OR);
					}
				}

				// End wrapper
				if (usePrefixAndSuffix) {
					searchString.append(")");
				}

				// Append boolean operator for filter element chains (only if those exist)
				if (!flexFilterElementChains.isEmpty()) {
					// Always append an '&' between expressions and chains
					searchString.append(AND);
				}
			}

			// Process filter element chains
			final boolean usePrefixAndSuffix1 = flexFilterElementChains.size() > 1 && !flexExpressionStrings.isEmpty();
			// The whole OR-list of chains is wrapped only when there are at least two chains and
			// expressions come before them; the matching ")" is written after the last chain.
			if (usePrefixAndSuffix1) {
				// Start wrapper
				searchString.append("(");
			}
			// This flag is cleared after every chain, even one with no elements, and decides
			// whether " | " comes before a chain's first clause.
			boolean firstElementChain = true;
			for (final Iterator<FlexFilterElementChain> iter = flexFilterElementChains.iterator(); iter.hasNext(); ) {
				final FlexFilterElementChain flexFilterElementChain = iter.next();

				final List<FlexFilterElement<?>> flexFilterElements = new ArrayList<FlexFilterElement<?>>(
						flexFilterElementChain.getFlexFilterElements());

				if (!flexFilterElements.isEmpty()) {
					final Map<InfoElementId, FlexFilterElement<?>> infoElementIdToFlexFilterElementMap = createInfoElementIdMapFromFlexFilterElements(
							flexFilterElements);

					// Filter elements get wrapped in parens if there are more than one, then joined together with AND
					final boolean hasMultiFlexFilterElements = infoElementIdToFlexFilterElementMap.size() > 1;
					// hasMultiFlexFilterElements counts distinct ids, so two elements sharing one
					// id count as one and get no parentheses.
					boolean   firstFlexFilterElement = true;
					String    path;

					// Walking the display order instead of the chain's own order fixes the clause
					// order. With one expression x and chains {A=1} and {B=2, C=3}, this writes "x
					// & (A=1 | (B=2 & C=3))", with B ahead of C in display order.
					for (final Map.Entry<InfoElementId, InfoElement<?>> elementDisplayOrderEntry : ELEMENT_DISPLAY_ORDER_MAP.entrySet()) {
						final InfoElementId infoElementId = elementDisplayOrderEntry.getKey();

						final Set<InfoElementId> infoElementIdsToPrint = infoElementIdToFlexFilterElementMap.keySet();

						if (infoElementIdsToPrint.contains(infoElementId)) {
							final FlexFilterElement<?> flexFilterElement = infoElementIdToFlexFilterElementMap
									.remove(infoElementId);

							// A chain's first clause gets " | " unless it is in the first chain.
							// It also gets "(" when there are several chains and this chain has
							// several distinct ids; each later clause gets " & " instead.
							if (firstFlexFilterElement) {
								// Always append an '|' before new elements chains
								if (!firstElementChain) {
									searchString.append(OR);
								}
								if (flexFilterElementChains.size() > 1) {
									if (hasMultiFlexFilterElements) {
										searchString.append("(");
									}
								}
							} else {
								searchString.append(AND);
							}

							{
								InfoElement<?> theInfoElement = flexFilterElement.getInfoElement();
								// A missing or empty path throws IllegalStateException, so the
								// call returns no string at all.
								path = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(theInfoElement);
								if (path == null || path.isEmpty()) {
									final String msg = String.format("Unable to derive the path for %s",
											theInfoElement.getName());
									throw new IllegalStateException(msg);
								}
							}

							final FlexFilterOperator flexFilterOperator = flexFilterElement.getFlexFilterOperator();
							// A null or unhandled operator comes back as "=".
							final String flexOperator = determineFlexSearchComparisonOperator(flexFilterOperator);

							// Clause for an entry is best appended on a single line
							searchString.append(path);
							searchString.append(flexOperator);
							searchString.append(getValue(flexFilterElement));

							// Close the wrapper after the last element of the chain
							if (flexFilterElementChains.size() > 1) {
								// The id map empties right after its last element is removed, so
								// this closes the parenthesis opened at the chain's first clause.
								if (hasMultiFlexFilterElements && infoElementIdToFlexFilterElementMap.isEmpty()) {
									searchString.append(")");
								}
							}
							firstFlexFilterElement = false;
						}

						// Once every element of the chain has been written, the walk stops without
						// visiting the rest of the display order.
						if (infoElementIdToFlexFilterElementMap.isEmpty()) {
							break;
						}
					}
				}

				// The outer wrapper opened before the loop is closed only after the last chain.
				if (usePrefixAndSuffix1 && !iter.hasNext()) {
					searchString.append(")");
				}
				firstElementChain = false;
			}

			FLEX_SEARCH_GENERATED.log(searchString.toString());
			return searchString.toString();
		}
		return "";
	}

	/**
	 * Maps the operator enum to its search text. A null operator is logged at info level and an
	 * unlisted constant at error level, and both fall back to "=".
	 */
	private String determineFlexSearchComparisonOperator(final FlexFilterOperator flexFilterOperator) {
		if (flexFilterOperator == null) {
			LOGGER.info("No flex filter operator provided, defaulting to use EQUALS");
			return EQUALS;
		}

		switch (flexFilterOperator) {
			case EQUALS:
				return EQUALS;

			case NOT_EQUALS:
				return NOT_EQUALS;

			case GREATER_THAN:
				return GREATER_THAN;

			case LESS_THAN:
				return LESS_THAN;

			default:
				LOGGER.error("Unhandled flex filter operator '" + flexFilterOperator + "' defaulting to EQUALS");
				return EQUALS;
		}
	}

	/**
	 * Renders the element's value through FlexFilterElementValueConversionUtils. Any exception
	 * from the conversion is logged at debug level and the raw value's toString is used instead.
	 */
	private <T> String getValue(final FlexFilterElement<T> flexFilterElement) {
		final InfoElement<T> infoElement = flexFilterElement.getInfoElement();
		final T rawValue = flexFilterElement.getValue();

		final String retVal;
		try {
			retVal = FlexFilterElementValueConversionUtils.getStringValue(infoElement, rawValue);
		} catch (final Exception ex) {
			// Fall back to the raw value when the conversion fails
			LOGGER.debug("", ex);
			return rawValue.toString();
		}
		return retVal;
	}

}
