/*
 * A stateless filter expression whose formatted text is always the empty string, so it adds no
 * condition.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsAcceptAllExpression implements Expression {

    @Override
    public String format() {
        return "";
    }
}
