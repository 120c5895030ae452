/*
 * Restricts the FLEX_SEARCH parameter to a fixed set of identifiers given at construction.
 * validate flattens the search into expression chains and takes one identifier from each
 * expression. For an expression with no operator, that is the whole trimmed expression; otherwise
 * it is the first segment before the operator. The first identifier not in the set fails the whole
 * search, and the message lists the supported entries. An empty search passes, a parse error fails
 * with the parser's message, and a missing or invalid parameter gives the generic result.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexExpressionChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FlexSearchIdentifierValidator implements ParameterValidator {
    /**
     * Non-empty set of accepted identifiers. Null and empty entries are dropped and duplicates
     * collapse; matching is exact, case-sensitive string equality.
     */
    private final Set<String> identifierSyntaxSet;

    /**
     * Varargs convenience that wraps the arguments in a list and applies the same checks as the
     * collection constructor.
     */
    public FlexSearchIdentifierValidator(String... identifierSyntax) {
        this(Arrays.asList(identifierSyntax));
    }

    public FlexSearchIdentifierValidator(Collection<String> identifiers) {
        ValidationUtils.checkEmptyCollection(identifiers);
        // Filtering happens between the two checks. For example, ("", null) passes the first check
        // as a non-empty collection, but it leaves an empty set that the second check catches.
        this.identifierSyntaxSet = identifiers.stream().filter(syntax -> syntax != null && !syntax.isEmpty()).collect(Collectors.toSet());
        ValidationUtils.checkEmptyCollection(this.identifierSyntaxSet);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> flexSearchParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.FLEX_SEARCH);
        if (flexSearchParameter != null && flexSearchParameter.isValid()) {
            String flexSearchString = flexSearchParameter.getValidatedParameter();

            if (StringUtils.isNullOrEmptyString(flexSearchString)) {
                return ParameterValidationResult.validated(getRequiredParameters());
            }

            try {
                List<FlexExpressionChain> flexExpressionChains = FlexSearchStringUtils.flattenFlexSearchString(flexSearchString);
                for (FlexExpressionChain flexExpressionChain : flexExpressionChains) {
                    for (String expression : flexExpressionChain.getExpressions()) {
                        String flexIdentifier;
                        // determineOperator returns null for expressions with no operator, which
                        // selects the trimmed-expression branch.
                        FlexFilterOperator flexFilterOperator = FlexFilterOperator.determineOperator(expression);
                        if (flexFilterOperator == null) {
                            //expression without an operator, such as a boolean flag
                            flexIdentifier = expression.trim();
                        } else {
                            final String[] expressionSegments = FlexSearchStringUtils.getExpressionSegments(expression, flexFilterOperator);
                            // An operator expression that splits into no segments has no
                            // identifier to test, so it is skipped rather than failed.
                            if (expressionSegments.length > 0) {
                                //ex. duration > 6
                                flexIdentifier = expressionSegments[0];
                            } else {
                                continue;
                            }
                        }

                        // One unsupported identifier fails the whole search. The supported list in
                        // the message follows the set's own iteration order, which is not fixed.
                        if (!identifierSyntaxSet.contains(flexIdentifier)) {
                            return ParameterValidationResult.failed(getRequiredParameters(),
                                    "Flex search contains an entry which is not supported. Supported entries include: " +
                                            String.join(", ", identifierSyntaxSet) + ".");
                        }
                    }
                }
            } catch (InvalidFlexExpressionException e) {
                // Flattening or parsing errors fail with the parser's message appended, not with
                // the generic syntax-or-missing result.
                return ParameterValidationResult.failed(getRequiredParameters(), "Invalid flex search string: " + e.getMessage());
            }

            return ParameterValidationResult.validated(getRequiredParameters());
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }


    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.FLEX_SEARCH);
    }
}
