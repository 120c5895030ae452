/*
 * Checks that flattening a flex search expression with an unclosed opening parenthesis throws
 * InvalidFlexExpressionException instead of returning a result.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FlexSearchStringUtilsTest {

    @Test
    void unclosedParenthesisIsRejected() {
        assertThrows(InvalidFlexExpressionException.class,
                () -> FlexSearchStringUtils.flattenFlexSearchString("(a & b"));
    }
}
