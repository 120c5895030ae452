/*
 * Parses flex search strings built from operands, '&', '|', parentheses and double quotes into a
 * flattened form: a list of chains, where '&' builds the cartesian product of chains and '|' puts
 * chains side by side. flattenFlexSearchString first turns the infix text into postfix with the
 * shunting-yard algorithm. It then evaluates that postfix on a stack of chain lists. and()
 * flattens both operands and their combination, then uses the clean helpers and equals to return
 * the simpler side when nothing is gained. The class also publishes syntax constants looked up
 * once from FlexProperties and the FLOW naming tree.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class FlexSearchStringUtils {

    /**
     * Entity property syntaxes are read from FlexProperties while the class initializes, so a
     * failure in any of these lookups stops the class from loading.
     */
    public static final String ENTITY_SITE_FLEX_SYNTAX = FlexProperties.FlexPropertyType.SITE.getSyntax();
    public static final String ENTITY_REGION_ID_FLEX_SYNTAX = FlexProperties.FlexPropertyType.REGION_ID.getSyntax();
    public static final String ENTITY_DEVICE_FLEX_SYNTAX = FlexProperties.FlexPropertyType.DEVICE.getSyntax();
    public static final String ENTITY_SP_FLEX_SYNTAX = FlexProperties.FlexPropertyType.SERVICE_PROVIDER.getSyntax();
    public static final String ENTITY_TAG_FLEX_SYNTAX = FlexProperties.FlexPropertyType.TAG.getSyntax();
    public static final String ENTITY_GROUP_FLEX_SYNTAX = FlexProperties.FlexPropertyType.GROUP.getSyntax();
    public static final String ENTITY_WAN_FLEX_SYNTAX = FlexProperties.FlexPropertyType.WAN.getSyntax();
    public static final String ENTITY_XCON_FLEX_SYNTAX = FlexProperties.FlexPropertyType.XCON.getSyntax();

    /**
     * Immutable set of the WAN and XCON entity syntaxes, for checking whether a syntax is either
     * one.
     */
    public static final Set<String> ENTITY_WAN_FLEX_SYNTAX_VALUES = CollectionUtils.toImmutableSet(
        ENTITY_WAN_FLEX_SYNTAX,
        ENTITY_XCON_FLEX_SYNTAX);

    public static final String ENTITY_INTERFACE_FLEX_SYNTAX = FlexProperties.FlexPropertyType.DEVICE_INTERFACE.getSyntax();


    /**
     * Preferred FLOW naming-tree paths for SNMP info elements, each resolved once at class load.
     */
    public static final String SITE_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_SITE_COMBINED);
    public static final String SITE_SOURCE_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_SOURCE_SITE);
    public static final String SITE_DESTINATION_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_DESTINATION_SITE);
    public static final String SP_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER);
    public static final String DSCP_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
    public static final String APP_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.APPLICATION_NAME);

    public static final String VPN_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.VIPTELA_VPN_ID);
    public static final String VXX_FLEX_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_VXX_ID);

    public static final String LIVEACTION_SRC_IP_ADDRESS_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS);
    public static final String LIVEACTION_DST_IP_ADDRESS_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS);
    public static final String PROTOCOL_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.PROTOCOL);
    public static final String L4_SRC_PORT_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.L4_SRC_PORT);
    public static final String L4_DST_PORT_SYNTAX = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(SnmpInfoElements.L4_DST_PORT);

    /**
     * Flatten a flex search string
     *
     * The flattened representation is chains of simple elements (containing no |), joined with '&'s;
     * for example "a & (b | c)" gives the chains [a, b] and [a, c].
     *
     * @param flexSearch the flex search string to flatten
     *
     * @return the flattened representation
     *
     * @throws InvalidFlexExpressionException if the string could not be processed
     */
    public static List<FlexExpressionChain> flattenFlexSearchString(String flexSearch) throws InvalidFlexExpressionException {
        // An empty or blank string gets past this check and yields an empty list, because blank
        // buffers never reach the output.
        ValidationUtils.checkNull(flexSearch);

        // output collects postfix tokens; operator holds '&', '|', '(' and an open quote marker;
        // the prevCharIs flags remember only the immediately preceding character, so a doubled
        // "&&" or "||" collapses into one operator.
        List<String> output = new ArrayList<>();
        Stack<String> operator = new Stack<>();
        boolean inQuotes = false;
        boolean prevCharIsAnd = false;
        boolean prevCharIsOr = false;

        // Convert infix expression to postfix expression using the shunting-yard algorithm
        String expression = "";
        for (char c : flexSearch.toCharArray()) {
            boolean ignor;
            switch (c) {
                case '|':
                    if (inQuotes) {
                        expression += c;
                        break;
                    }

                    ignor = false;
                    // A '|' right after a '|' whose operator is still on top of the stack is
                    // skipped, so "a || b" parses like "a | b".
                    if (!operator.isEmpty() && operator.peek().equals("|") && prevCharIsOr) {
                        ignor = true;
                    }

                    if (!ignor) {
                        expression = addExpression(output, expression);

                        /*
                         * & binds tighter than |: pending & operators are moved to the output
                         * before the | is pushed onto the operator stack.
                         */
                        while (!operator.isEmpty() && operator.peek().equals("&")) {
                            String p = operator.pop();
                            output.add(p);
                        }

                        // Earlier '|' operators stay on the stack, because | is associative and
                        // their order does not change the result.
                        operator.push(c + "");
                    }
                    break;
                case '&':
                case '(':
                    ignor = false;
                    if (inQuotes) {
                        expression += c;
                        break;
                    }

                    // Same doubling rule as for '|': "a && b" pushes a single '&'.
                    if (c == '&' && !operator.isEmpty() && operator.peek().equals("&") && prevCharIsAnd) {
                        ignor = true;
                    }

                    if (!ignor) {
                        expression = addExpression(output, expression);
                        // '&' pops nothing before it is pushed, and '(' is pushed as a barrier
                        // that stops the pops in the '|' and ')' cases.
                        operator.push(c + "");
                    }
                    break;
                case ')':
                    if (inQuotes) {
                        expression += c;
                        break;
                    }

                    expression = addExpression(output, expression);
                    // Moves every operator above the nearest '(' to the output; a ')' with no '('
                    // left on the stack throws.
                    while (!operator.isEmpty() && !operator.peek().equals("(")) {
                        String p = operator.pop();
                        output.add(p);
                    }

                    if (!operator.isEmpty() && operator.peek().equals("(")) {
                        operator.pop();
                    } else {
                        throw new InvalidFlexExpressionException("Mismatched parentheses pair", "");
                    }
                    break;
                case '"':
                    // The quote is pushed like an operator; while inQuotes, the other special
                    // characters go into the operand text, so the quote stays on top until the
                    // closing quote pops it; the quote characters themselves never enter the
                    // operand.
                    if (!operator.isEmpty() && operator.peek().equals("\"")) {
                        operator.pop();
                        inQuotes = false;
                    } else {
                        operator.push(c + "");
                        inQuotes = true;
                    }
                    break;
                default:
                    expression += c;
                    break;
            }

            prevCharIsAnd = c == '&';
            prevCharIsOr = c == '|';
        }
        // Flushes the last operand.
        expression = addExpression(output, expression);

        // A '(' or quote still open at the end has no closing partner and is rejected.
        while (!operator.isEmpty()) {
            String p = operator.pop();
            if (p.equals("(") || p.equals("\"")) {
                throw new InvalidFlexExpressionException("Mismatched parentheses pair or quotes", flexSearch);
            }
            output.add(p);
        }

        // Now we have our postfix expression, we can evaluate
        Stack<List<FlexExpressionChain>> tempList = new Stack<>();

        // Each operand becomes a one-chain list. Trace "a & (b | c)": the postfix is [a, b, c, |,
        // &]; '|' pops [c] then [b] and gives [c, b]; '&' pops that list and [a], giving the
        // chains (c, a) and (b, a).
        for (Iterator<String> iter = output.iterator(); iter.hasNext(); ) {
            String temp = iter.next();
            List<FlexExpressionChain> list;
            if (temp.matches("[&|]")) {
                if (tempList.isEmpty()) {
                    throw new InvalidFlexExpressionException("Orphan & or | operator", flexSearch);
                }

                // list1 is the right operand because it is popped first; a missing operand on
                // either pop throws.
                List<FlexExpressionChain> list1 = tempList.pop();

                if (tempList.isEmpty()) {
                    throw new InvalidFlexExpressionException("Orphan & or | operator", flexSearch);
                }

                List<FlexExpressionChain> list2 = tempList.pop();

                if (temp.equals("&")) {
                    // Capacity is the product of the sizes: 2 chains & 3 chains gives 6 combined
                    // chains.
                    list = new ArrayList<>((list1.size() * list2.size()));
                    for (FlexExpressionChain chain1 : list1) {
                        for (FlexExpressionChain chain2 : list2) {
                            FlexExpressionChain chain = new FlexExpressionChain(chain1, chain2);
                            list.add(chain);
                        }
                    }
                } else if (temp.equals("|")) {
                    // The union keeps duplicates, with list1's chains first.
                    list = new ArrayList<>((list1.size() + list2.size()));
                    list.addAll(list1);
                    list.addAll(list2);
                } else {
                    list = Collections.emptyList();
                }
            } else {
                final FlexExpressionChain chain = new FlexExpressionChain(temp);
                list = Collections.singletonList(chain);
            }

            tempList.push(list);
        }

        // The result is the list on top of the stack; a blank input leaves the stack empty and
        // returns a new empty list.
        if (!tempList.isEmpty()) {
            return tempList.pop();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Appends the operand untrimmed unless it is blank, and returns an empty string so the caller
     * resets its buffer in the same assignment.
     */
    private static String addExpression(List<String> output, String expression) {
        if (!expression.isBlank()) {
            output.add(expression);
        }

        return "";
    }

    /**
     * Get the list of top-level segments for a given search expression.
     * <p>
     * The expression is split around the first occurrence of the operator, giving at most two
     * trimmed segments; without the operator the trimmed expression is the only segment.
     */
    public static String[] getExpressionSegments(String expression, FlexFilterOperator operator) {
        // Null or empty input yields no segments.
        if (expression == null || expression.isEmpty()) {
            return new String[0];
        }

        // Only the first occurrence splits: for an operator string of length n found at index i,
        // the right segment starts at i + n, so later occurrences stay inside it.
        int index = expression.indexOf(operator.getOperatorString());
        if (index == -1) {
            return new String[]{expression.trim()};
        }

        return new String[]{
            expression.substring(0, index).trim(),
            expression.substring(index + operator.getOperatorString().length()).trim()
        };
    }

    /**
     * And two flex search strings
     * <p>
     * Same result as flex1 & flex2
     */
    public static String and(String flex1, String flex2) throws InvalidFlexExpressionException {
        ValidationUtils.checkNull(flex1);
        ValidationUtils.checkNull(flex2);

        // Fast path: operands that are identical apart from outer whitespace return the trimmed
        // text.
        if (flex1.trim().equals(flex2.trim())) {
            return flex1.trim();
        }

        // Flattening and cleaning both sides makes spacing around operators irrelevant and gathers
        // each chain's expressions into a set; a parse failure propagates as
        // InvalidFlexExpressionException.
        final List<FlexExpressionChain> flatten1 = clean(flattenFlexSearchString(flex1));
        final List<FlexExpressionChain> flatten2 = clean(flattenFlexSearchString(flex2));

        // Operands whose chains match as sets return flex1 unchanged and untrimmed.
        if (equals(flatten1, flatten2)) {
            return flex1;
        }

        // Each side is parenthesized when needed so its '|' cannot bind across the new '&'; for
        // example "a" and "b | c" combine as "a & (b | c)".
        final String combinedFlex = enclose(flex1, flatten1) + " & " + enclose(flex2, flatten2);
        // Re-flattening the combination lets the checks below see when one side already contains
        // the other; for example "a" with "a & b" gives "a & (a & b)", whose cleaned chain holds a
        // and b once each.
        final List<FlexExpressionChain> combinedFlatten = clean(flattenFlexSearchString(combinedFlex));

        // The combination adds nothing to flex1
        if (equals(flatten1, combinedFlatten)) {
            return flex1;
        }

        // The combination adds nothing to flex2
        if (equals(flatten2, combinedFlatten)) {
            return flex2;
        }

        return combinedFlex;
    }

    private static String enclose(String flexSearch, List<FlexExpressionChain> chainRepresentation) {
        ValidationUtils.checkNull(flexSearch);
        ValidationUtils.checkNull(chainRepresentation);

        // Text that already starts with '(' and ends with ')' is returned as it is.
        if (flexSearch.startsWith("(") && flexSearch.endsWith(")")) {
            return flexSearch;
        }

        // Enclose with parenthesis when the flex string contains multiple segments
        if (chainRepresentation.size() > 1 || chainRepresentation.stream().anyMatch(chain -> chain.getExpressions().size() > 1)) {
            // A single chain with one expression stays bare; "a & b" (one chain, two expressions)
            // and "a | b" (two chains) are both wrapped.
            return "(" + flexSearch + ")";
        } else {
            return flexSearch;
        }
    }

    public static boolean equals(List<FlexExpressionChain> chains1, List<FlexExpressionChain> chains2) {
        ValidationUtils.checkNull(chains1);
        ValidationUtils.checkNull(chains2);

        // Lists with different chain counts are unequal at once; otherwise they are compared
        // ignoring order.
        if (chains1.size() != chains2.size()) {
            return false;
        }

        // compare the chains as sets
        return CollectionUtils.setEquals(chains1, chains2);
    }

    /**
     * Cleans every expression in every chain and keeps the chain order.
     */
    private static List<FlexExpressionChain> clean(List<FlexExpressionChain> chains) {
        ValidationUtils.checkNull(chains);

        return chains.stream().map(FlexSearchStringUtils::clean).collect(Collectors.toList());
    }

    private static FlexExpressionChain clean(FlexExpressionChain chain) {
        ValidationUtils.checkNull(chain);

        // Collecting into an immutable set drops expressions that become identical after cleaning,
        // such as "a" and " a ".
        return new FlexExpressionChain(chain
            .getExpressions()
            .stream()
            .map(FlexSearchStringUtils::clean)
            .collect(ImmutableCollectors.toImmutableSet()));
    }

    private static String clean(String expression) {
        ValidationUtils.checkNull(expression);

        // A null result means no operator was found, which is handled next.
        FlexFilterOperator flexFilterOperator = FlexFilterOperator.determineOperator(expression);

        // No operator found
        if (flexFilterOperator == null) {
            return expression.trim();
        }

        String[] expressionSegments = FlexSearchStringUtils.getExpressionSegments(expression, flexFilterOperator);

        // If the expression cannot be broken into further pieces, we just trim the string
        if (expressionSegments.length == 1) {
            return expressionSegments[0].trim();
        } else if (expressionSegments.length == 2) {
            // Rejoins the segments with no spaces around the operator, so differently spaced forms
            // of one expression clean to the same string.
            return expressionSegments[0].trim() + flexFilterOperator.getOperatorString() + expressionSegments[1].trim();
        }

        // getExpressionSegments returns at most two segments, so this line is reached only when it
        // returns an empty array, which it does for an empty expression.
        throw new IllegalArgumentException("Expression contains too many segments: " + expression);
    }
}
