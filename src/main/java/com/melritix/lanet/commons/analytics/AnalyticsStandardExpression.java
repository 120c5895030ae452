/*
 * An immutable filter condition built from an identifier, a relational operator and a value.
 * format() renders it as one text condition. The constructor rejects a null in any of the three
 * parts. Equality and hashing cover all three parts.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsStandardExpression implements Expression {

    private final FilterIdentifier identifier;
    private final RelationalOperator relationalOperator;
    private final String value;

    public AnalyticsStandardExpression(FilterIdentifier identifier, RelationalOperator relationalOperator, String value) {
        ValidationUtils.checkNull(identifier);
        ValidationUtils.checkNull(relationalOperator);
        ValidationUtils.checkNull(value);

        this.identifier = identifier;
        this.relationalOperator = relationalOperator;
        this.value = value;
    }

    @Override
    public String format() {
        // Joins the parts with single spaces. The value is quoted only when it contains
        // whitespace, so a multi-word value stays one token. For example, APPLICATION with
        // operator string = and value web mail gives APPLICATION = "web mail". The identifier
        // prints as its enum constant name.
        return identifier.toString() + " " + relationalOperator.getOperatorString() + " " + (StringUtils.containsWhitespace(value) ? "\"" + value + "\"" : value);
    }

    public FilterIdentifier getIdentifier() {
        return identifier;
    }

    public RelationalOperator getRelationalOperator() {
        return relationalOperator;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnalyticsStandardExpression that = (AnalyticsStandardExpression) o;
        // The identifier is an enum constant, so == compares it correctly. The value is compared
        // by string equality.
        return identifier == that.identifier &&
                relationalOperator == that.relationalOperator &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, relationalOperator, value);
    }

    @Override
    public String toString() {
        return "AnalyticsStandardExpression{" +
                "identifier=" + identifier +
                ", relationalOperator=" + relationalOperator +
                ", value='" + value + '\'' +
                '}';
    }
}
