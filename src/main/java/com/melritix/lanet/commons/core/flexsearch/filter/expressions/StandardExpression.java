/*
 * An immutable leaf test of the form identifier, operator, value. The identifier and value must
 * not be empty. format writes the three parts separated by spaces and wraps the value in double
 * quotes when it contains whitespace. toString returns the same text, so logged expressions read
 * as filter syntax.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.expressions;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class StandardExpression implements Expression {
    private final String identifier;
    private final RelationalOperator relationalOperator;
    private final String value;

    public StandardExpression(String identifier, RelationalOperator relationalOperator, String value) {
        ValidationUtils.checkEmptyString(identifier);
        ValidationUtils.checkNull(relationalOperator);
        ValidationUtils.checkEmptyString(value);

        this.identifier = identifier;
        this.relationalOperator = relationalOperator;
        this.value = value;
    }

    @Override
    public String format() {
        // Example: identifier site, EQUALS, value "main office" gives site = "main office", while
        // the value lab gives site = lab. Only the value is ever quoted, never the identifier.
        return identifier + " " + relationalOperator.getOperatorString() + " " + (StringUtils.containsWhitespace(value) ? '"' + value + '"' : value);
    }

    public String getIdentifier() {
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
        StandardExpression that = (StandardExpression) o;
        return Objects.equals(identifier, that.identifier) &&
                relationalOperator == that.relationalOperator &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, relationalOperator, value);
    }

    @Override
    public String toString() {
        // This returns the filter text rather than the field dump that CompoundExpression uses, so
        // a compound's toString shows its children in filter syntax.
        return format();
    }
}
