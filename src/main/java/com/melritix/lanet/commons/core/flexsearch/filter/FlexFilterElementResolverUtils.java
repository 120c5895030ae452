/*
 * Turns a nested map of key → operator → value strings into a set of typed filter elements, one
 * per key, operator and value. Each key picks a naming tree by its lowercased prefix ("flow" or
 * "alert") and must lead to a node carrying an info element, which converts the value string to
 * its raw type. The operator is then checked against two fixed element sets. Any failing entry
 * throws ConversionException, so one bad entry aborts the whole call and no partial set is
 * returned.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingNode;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlexFilterElementResolverUtils {

    /**
     * Elements that accept NOT_EQUALS; every element accepts EQUALS, so only the other operators
     * need such lists.
     */
    private static final Set<InfoElement<?>> NOT_FILTER_SUPPORTED;
    /**
     * Elements that accept LESS_THAN and GREATER_THAN; both operators share this one set.
     */
    private static final Set<InfoElement<?>> GREATER_OR_LESS_THAN_FILTER_SUPPORTED;

    static {
        NOT_FILTER_SUPPORTED = CollectionUtils.toImmutableSet(Arrays.asList(
                SnmpInfoElements.PROTOCOL,
                SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, SnmpInfoElements.LIVEACTION_TOS,
                SnmpInfoElements.APPLICATION_NAME, SnmpInfoElements.LIVEACTION_APPLICATION_NBAR,
                SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM, SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE,
                SnmpInfoElements.APPLICATION_TRAFFIC_CLASS,
                SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP,
                SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED,
                SnmpInfoElements.IPV4_DST_ADDR, SnmpInfoElements.IPV4_SRC_ADDR));
        GREATER_OR_LESS_THAN_FILTER_SUPPORTED = CollectionUtils.toImmutableSet(Arrays.asList(
                SnmpInfoElements.PACKET_LOSS_COUNT, SnmpInfoElements.FRACTION_LOST
        ));
    }

    /**
     * Walks every key, then every operator under it, then every value, so {"flow.x": {EQUALS:
     * {"a", "b"}}} yields two elements. An empty outer map, or empty inner maps or sets, simply
     * add nothing and give an empty set.
     */
    public static Set<FlexFilterElement<?>> resolveFlexFilterElements(
            Map<String, Map<FlexFilterOperator, Set<String>>> flexFilterElementExpressions
    ) throws ConversionException {
        Set<FlexFilterElement<?>> elements = new HashSet<>();
        for (Map.Entry<String, Map<FlexFilterOperator, Set<String>>> entry : flexFilterElementExpressions.entrySet()) {
            String entryKey = entry.getKey();
            for (Map.Entry<FlexFilterOperator, Set<String>> valueAndOperatorEntry : entry.getValue().entrySet()) {
                FlexFilterOperator flexFilterOperator = valueAndOperatorEntry.getKey();
                for (String value : valueAndOperatorEntry.getValue()) {
                    elements.add(getFlexFilterElement(entryKey, flexFilterOperator, value));
                }
            }
        }

        return elements;
    }

    @SuppressWarnings("unchecked")
    private static <T> FlexFilterElement<T> getFlexFilterElement(String flexFilterInfoElementString, FlexFilterOperator flexFilterOperator, String flexFilterElementValueString) throws ConversionException {
        // Only the prefix test is case-insensitive; the tree lookups below use the key as given.
        String flexFilterInfoElementStringLower = flexFilterInfoElementString.toLowerCase();

        FlexNamingTree flexNamingTree = null;
        if (flexFilterInfoElementStringLower.startsWith("flow")) {
            flexNamingTree = FlexNamingTrees.FLOW;
        } else if (flexFilterInfoElementStringLower.startsWith("alert")) {
            flexNamingTree = FlexNamingTrees.ALERT;
        }

        // A key with neither prefix leaves the tree null, and a path absent from the tree, or a
        // node without an info element, also falls through to the "not a valid key value"
        // exception.
        if (flexNamingTree != null && flexNamingTree.hasChildAtPath(flexFilterInfoElementString)) {
            FlexNamingNode childAtPath = flexNamingTree.getChildAtPath(flexFilterInfoElementString);
            if (childAtPath.hasInfoElement()) {
                // T is fixed by whatever element the node holds, which is why the cast is
                // unchecked.
                InfoElement<T> infoElement = (InfoElement<T>) childAtPath.getInfoElement();
                // The value is converted before the operator is checked, so conversion of the
                // value string happens ahead of the unsupported-operator exception.
                T value = FlexFilterElementValueConversionUtils.getRawValue(infoElement, flexFilterElementValueString);
                if (!filterOperationSupported(infoElement, flexFilterOperator)) {
                    throw new ConversionException("\"" + flexFilterInfoElementString + "\" does not support " + flexFilterOperator.getOperatorString() + ".");
                }
                return new FlexFilterElement<>(infoElement, flexFilterOperator, value);
            }
        }

        throw new ConversionException("\"" + flexFilterInfoElementString + "\" is not a valid key value.");
    }

    private static boolean filterOperationSupported(InfoElement<?> infoElement, FlexFilterOperator filterOperator) {
        // For example, PROTOCOL with NOT_EQUALS passes, while FRACTION_LOST with NOT_EQUALS fails.
        // Any operator not named here returns false and is rejected by the caller.
        switch (filterOperator) {
            case EQUALS:
                return true;
            case NOT_EQUALS:
                return NOT_FILTER_SUPPORTED.contains(infoElement);
            case LESS_THAN:
            case GREATER_THAN:
                return GREATER_OR_LESS_THAN_FILTER_SUPPORTED.contains(infoElement);
            default:
                return false;
        }
    }
}
