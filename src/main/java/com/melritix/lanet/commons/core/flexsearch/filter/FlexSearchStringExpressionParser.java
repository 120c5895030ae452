/*
 * Builds a jparsec grammar that turns flex search text into Expression trees. The tokenizer splits
 * input into operator tokens, double-quoted literals, and runs of text containing none of = ! & |
 * ( ), and whitespace between tokens is skipped. A unit is either identifier-operator-value or a
 * bare identifier that implies equals "true". Units combine with the and/or operators, and
 * parentheses nest the whole grammar through a lazy reference. PARSER is the finished entry point
 * that runs the grammar over that token stream.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.StandardExpression;

import java.util.function.BiFunction;

import org.jparsec.OperatorTable;
import org.jparsec.Parser;
import org.jparsec.Parsers;
import org.jparsec.Scanners;
import org.jparsec.Terminals;
import org.jparsec.pattern.Pattern;
import org.jparsec.pattern.Patterns;

public class FlexSearchStringExpressionParser {

    /**
     * Both the single and doubled forms of & and | are registered, so either spelling is accepted
     * as the same logical operator.
     */
    private static final Terminals OPERATORS = Terminals.operators(
                    FlexFilterOperator.EQUALS.getOperatorString(),
                    FlexFilterOperator.NOT_EQUALS.getOperatorString(),
                    "&", "&&",
                    "|", "||",
                    "(", ")");

    static final Parser<Void> DELIMITER = Scanners.WHITESPACES.skipMany();

    /**
     * The character class excludes every operator and bracket character, so an unquoted run stops
     * at the next one. Spaces inside the run are kept: "my site = x" gives "my site " and then "
     * x", and both are trimmed later.
     */
    private static final Pattern VALUE_PATTERN = Patterns.regex("[^=!&|()]+");
    static final Parser<String> STRING_TOKENIZER = VALUE_PATTERN.toScanner("match remaining").source();

    /**
     * Alternatives are tried in this order: operator tokens, then double-quoted literals, then
     * free-text runs.
     */
    static final Parser<?> TOKENIZER = Parsers.or(OPERATORS.tokenizer(), Terminals.StringLiteral.DOUBLE_QUOTE_TOKENIZER, STRING_TOKENIZER);

    private static final Parser<RelationalOperator> RELATIONAL_OPERATORS =
            Parsers.or(term(FlexFilterOperator.EQUALS.getOperatorString()).retn(RelationalOperator.EQUALS),
                    term(FlexFilterOperator.NOT_EQUALS.getOperatorString()).retn(RelationalOperator.NOT_EQUALS));

    /**
     * Both IDENTIFIER and VALUE accept any token carrying a String value, so quoted literals and
     * free-text runs can each fill either position.
     */
    private static final Parser<String> IDENTIFIER = Terminals.StringLiteral.PARSER;
    private static final Parser<String> VALUE = Terminals.StringLiteral.PARSER;

    //standard expression: identifier, relational operator, value
    private static final Parser<Expression> STANDARD_EXPRESSION =
            Parsers.sequence(
                    IDENTIFIER,
                    RELATIONAL_OPERATORS,
                    VALUE,
                    (identifier, operator, value) -> new StandardExpression(identifier.trim(), operator, value.trim()));


    /**
     * A bare identifier such as "online" becomes online = "true".
     */
    private static final Parser<Expression> IMPLIED_EXPRESSION =
            IDENTIFIER.map(identifier -> new StandardExpression(identifier.trim(), RelationalOperator.EQUALS, "true"));

    /**
     * The full identifier-operator-value form is listed first, and the bare identifier is the
     * fallback.
     */
    static final Parser<Expression> UNIT =
            STANDARD_EXPRESSION
                    .or(IMPLIED_EXPRESSION);

    public static final Parser<Expression> PARSER;

    static {
        // the reference lets parenthesized expressions nest the full grammar
        Parser.Reference<Expression> ref = Parser.newReference();
        // A parenthesized group re-enters the complete grammar through the reference, so groups
        // can nest to any depth.
        Parser<Expression> unit = ref.lazy().between(term("("), term(")")).or(UNIT);
        // All four operators share precedence 10 and are left-associative, so & does not bind
        // tighter than |. For example, "a | b & c" parses as (a or b) and c.
        Parser<Expression> grammar = new OperatorTable<Expression>()
                .infixl(op("|", (BiFunction<Expression, Expression, Expression>) Expression::or), 10)
                .infixl(op("||", (BiFunction<Expression, Expression, Expression>) Expression::or), 10)
                .infixl(op("&", (BiFunction<Expression, Expression, Expression>) Expression::and), 10)
                .infixl(op("&&", (BiFunction<Expression, Expression, Expression>) Expression::and), 10)
                .build(unit);
        // The reference must be set before any parse, because lazy() only resolves it when parsing
        // actually runs.
        ref.set(grammar);
        PARSER = grammar.from(TOKENIZER, DELIMITER);
    }

    //--------------------------------------------------------------------------------
    // utility methods
    //--------------------------------------------------------------------------------

    private static Parser<?> term(String symbol) {
        ValidationUtils.checkNull(symbol);
        // The symbol must be one of the strings registered in OPERATORS for a matching token to be
        // recognized.
        return OPERATORS.token(symbol);
    }

    private static <T> Parser<T> op(String symbol, T value) {
        ValidationUtils.checkNull(symbol);
        ValidationUtils.checkNull(value);
        // On a match, the parser yields the supplied combiner instead of the token, which is the
        // form the operator table expects.
        return term(symbol).retn(value);
    }
}
