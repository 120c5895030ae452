/*
 * Parses condition strings into an Expr tree with jparsec. The static fields are built in
 * dependency order. First comes a tokenizer over operator symbols, identifiers and the keywords
 * and/or. Next come parsers for fields (name or alias.name), relational operators and relations of
 * the form field op ?. Last is a recursive grammar where parenthesized sub-expressions or
 * relations are joined by and/or. parse wraps any parsing failure in a RecordsetException that
 * names the input.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.util.ValidationUtils;

import java.util.function.BiFunction;

import org.jparsec.OperatorTable;
import org.jparsec.Parser;
import org.jparsec.Parsers;
import org.jparsec.Scanners;
import org.jparsec.Terminals;
import org.jparsec.functors.Map3;

public class BasicConditionParser
{

	private BasicConditionParser()
	{}


	private static final Terminals OPERATORS =
			Terminals.operators(
					RelationOp.LT.getSymbol(),
					RelationOp.LE.getSymbol(),
					RelationOp.EQ.getSymbol(),
					RelationOp.GE.getSymbol(),
					RelationOp.GT.getSymbol(),
					RelationOp.NE.getSymbol(),
					"(", ")", "?", "."
					)
			.words(Scanners.IDENTIFIER)
			.keywords("and", "or")
			.build();


	private static final Parser<Void> IGNORED =
			Scanners.WHITESPACES.skipMany();

	/**
	 * Words are read whole when tokenizing, and only an entire "and" or "or" is a keyword.
	 */
	private static final Parser<?> TOKENIZER =
			OPERATORS.tokenizer();


	private static Parser<?> term(final String symbol)
	{
		ValidationUtils.checkNull(symbol);
		return OPERATORS.token(symbol);
	}

	private static <T> Parser<T> op(final String symbol, final T value)
	{
		return term(symbol).retn(value);
	}


	private static final Parser<Void> DOT = term(".").retn(null);

	private static final Parser<Void> PLACEHOLDER = term("?").retn(null);


	private static final Parser<String> IDENTIFIER = Terminals.Identifier.PARSER;

	private static final Parser<String> SIMPLE_FIELD = IDENTIFIER;

	private static final Parser<String> QUALIFIED_FIELD =
			Parsers.sequence(
					IDENTIFIER, DOT, IDENTIFIER,
					new Map3<String, Void, String, String>()
					{
						@Override
						public String map(final String identifier1, final Void ignored, final String identifier2)
						{
							return identifier1 + "." + identifier2;
						}
					});

	/**
	 * The qualified form is tried first; with the simple form first, "r.size" would stop after "r"
	 * and the following "." would make the relation fail.
	 */
	private static final Parser<String> FIELD = QUALIFIED_FIELD.or(SIMPLE_FIELD);

	private static final Parser<RelationOp> RELATIONAL_OP =
			Parsers.or(
					term(RelationOp.LT.getSymbol()).retn(RelationOp.LT),
					term(RelationOp.LE.getSymbol()).retn(RelationOp.LE),
					term(RelationOp.EQ.getSymbol()).retn(RelationOp.EQ),
					term(RelationOp.GE.getSymbol()).retn(RelationOp.GE),
					term(RelationOp.GT.getSymbol()).retn(RelationOp.GT),
					term(RelationOp.NE.getSymbol()).retn(RelationOp.NE));

	//e.g., "size < ?"
	private static final Parser<RelationExpr> RELATION =
			Parsers.sequence(
					FIELD,
					RELATIONAL_OP,
					PLACEHOLDER,
					new Map3<String, RelationOp, Void, RelationExpr>()
					{
						// The relation records only the field name and operator; the value for its
						// ? is supplied later through the parameter iterator during resolve.
						@Override
						public RelationExpr map(final String symbol, final RelationOp op, final Void placeholder)
						{
							return new RelationExpr(symbol, op);
						}
					});


	private static final Parser<Expr> EXPR;
	private static final Parser<Expr> PARSER;

	static
	{
		// A reference lets the parenthesized unit point at the full grammar before it exists;
		// ref.set below must run before the parser is used.
		final Parser.Reference<Expr> ref = Parser.newReference();
		final Parser<Expr> unit =
				ref.lazy()
				.between(term("("), term(")"))
				.or(RELATION);
		// "and" and "or" share precedence 10 and are both left-associative, so they bind equally
		// and group left to right: "a < ? or b < ? and c < ?" parses as (a or b) and c.
		// Parentheses are needed for any other grouping.
		final Parser<Expr> parser =
				new OperatorTable<Expr>()
				.infixl(
						op("and", (BiFunction<Expr, Expr, Expr>)(l, r) -> new AndExpr(l, r)),
						10)
				.infixl(
						op("or", (BiFunction<Expr, Expr, Expr>)(l, r) -> new OrExpr(l, r)),
						10)
				.build(unit);
		ref.set(parser);
		EXPR = parser;
		// Whitespace between tokens is skipped, and the token stream is fed to EXPR.
		PARSER = EXPR.from(TOKENIZER, IGNORED);
	}

	public static Expr parse(String s)
	throws RecordsetException
	{
		try
		{
			return PARSER.parse(s);
		}
		catch(Exception e)
		{
			throw new RecordsetException("failed to parse condition expression: " + s, e);
		}
	}

}
