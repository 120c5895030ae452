package com.melritix.commons.influx;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds InfluxQL select statements in clause order: select, from, where, group by. For example
 * {@code select(as(avg("loss"), "avgLoss")).from("livenx", "rp", "m").whereTimeBetweenMillis(0,
 * 1000).groupBy("site", time("5m")).build()} gives
 * {@code SELECT MEAN("loss") AS "avgLoss" FROM "livenx"."rp"."m" WHERE time >= 0ms AND time < 1000ms GROUP BY "site", time(5m)}.
 * <p>
 * A bare name given as a select or group-by term is an identifier and is double-quoted; any other
 * term (*, a function call, a term made by the static helpers) is used as it is.
 */
public final class InfluxQueryStringBuilder {

	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private final List<String> selectTerms = new ArrayList<>();
	private String from;
	private final List<String> conditions = new ArrayList<>();
	private final List<String> groupByTerms = new ArrayList<>();

	public InfluxQueryStringBuilder() {
	}

	// =================================================================================================================
	// Terms

	public static SelectResult select(String... terms) {
		return new EmptyExpr(new InfluxQueryStringBuilder()).select(terms);
	}

	public static String as(String term, String alias) {
		ValidationUtils.checkNull(term);
		ValidationUtils.checkNull(alias);
		return term(term) + " AS " + quoteIdentifier(alias);
	}

	public static String avg(String field) {
		return function("MEAN", field);
	}

	public static String min(String field) {
		return function("MIN", field);
	}

	public static String max(String field) {
		return function("MAX", field);
	}

	/**
	 * @param interval an InfluxDB duration such as 5m or 1d
	 * @return the group-by term that bins points by that interval
	 */
	public static String time(String interval) {
		ValidationUtils.checkNull(interval);
		return "time(" + interval + ")";
	}

	/**
	 * @return a condition comparing a tag or field with a string value
	 */
	public static String keyValue(String key, RelationalOperator operator, String value) {
		ValidationUtils.checkNull(key);
		ValidationUtils.checkNull(operator);
		ValidationUtils.checkNull(value);
		return quoteIdentifier(key) + " " + operator.getSymbol() + " " + quoteString(value);
	}

	private static String function(String name, String field) {
		ValidationUtils.checkNull(field);
		return name + "(" + term(field) + ")";
	}

	private static String term(String term) {
		return IDENTIFIER_PATTERN.matcher(term).matches() ? quoteIdentifier(term) : term;
	}

	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String quoteString(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	// =================================================================================================================
	// Statement

	private String buildStatement() {
		StringBuilder buf = new StringBuilder("SELECT ");
		buf.append(String.join(", ", selectTerms));
		buf.append(" FROM ").append(from);
		if (!conditions.isEmpty()) {
			buf.append(" WHERE ");
			// Each condition is parenthesized when there are several, so an OR inside one cannot
			// bind across the AND.
			buf.append(conditions.size() == 1 ? conditions.get(0) : conditions.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" AND ")));
		}
		if (!groupByTerms.isEmpty()) {
			buf.append(" GROUP BY ").append(String.join(", ", groupByTerms));
		}
		return buf.toString();
	}

	/**
	 * The start of a statement, before its select clause.
	 */
	public static final class EmptyExpr {
		private final InfluxQueryStringBuilder builder;

		public EmptyExpr(InfluxQueryStringBuilder builder) {
			ValidationUtils.checkNull(builder);
			this.builder = builder;
		}

		public SelectResult select(String... terms) {
			ValidationUtils.checkNull((Object[]) terms);
			if (terms.length == 0) {
				throw new IllegalArgumentException("no select terms");
			}
			Arrays.stream(terms).map(InfluxQueryStringBuilder::term).forEach(builder.selectTerms::add);
			return new SelectResult(builder);
		}
	}

	/**
	 * A statement with its from clause and any where conditions; it can be built as it is.
	 */
	public static final class WhereResult {
		private final InfluxQueryStringBuilder builder;

		private WhereResult(InfluxQueryStringBuilder builder) {
			this.builder = builder;
		}

		/**
		 * Adds a condition that must hold as well; an empty one adds nothing.
		 */
		public WhereResult and(String condition) {
			ValidationUtils.checkNull(condition);
			if (!condition.isEmpty()) {
				builder.conditions.add(condition);
			}
			return this;
		}

		public GroupByResult groupBy(String... terms) {
			ValidationUtils.checkNull((Object[]) terms);
			Arrays.stream(terms).map(InfluxQueryStringBuilder::term).forEach(builder.groupByTerms::add);
			return new GroupByResult(builder);
		}

		public String build() {
			return builder.buildStatement();
		}
	}

	/**
	 * A statement with its select clause, waiting for its from clause.
	 */
	public static final class SelectResult {
		private final InfluxQueryStringBuilder builder;

		private SelectResult(InfluxQueryStringBuilder builder) {
			this.builder = builder;
		}

		public FromResult from(String database, String retentionPolicy, String measurement) {
			ValidationUtils.checkNull(database);
			ValidationUtils.checkNull(retentionPolicy);
			ValidationUtils.checkNull(measurement);
			builder.from = quoteIdentifier(database) + "." + quoteIdentifier(retentionPolicy) + "." + quoteIdentifier(measurement);
			return new FromResult(builder);
		}
	}

	/**
	 * A statement with its from clause, waiting for its where clause.
	 */
	public static final class FromResult {
		private final InfluxQueryStringBuilder builder;

		private FromResult(InfluxQueryStringBuilder builder) {
			this.builder = builder;
		}

		/**
		 * An empty condition gives a statement without a where clause.
		 */
		public WhereResult where(String condition) {
			return new WhereResult(builder).and(condition);
		}

		/**
		 * Matches points from startMillis, inclusive, to endMillis, exclusive.
		 */
		public WhereResult whereTimeBetweenMillis(long startMillis, long endMillis) {
			return where(String.format("time >= %dms AND time < %dms", startMillis, endMillis));
		}
	}

	/**
	 * A complete statement with its group-by clause.
	 */
	public static final class GroupByResult {
		private final InfluxQueryStringBuilder builder;

		private GroupByResult(InfluxQueryStringBuilder builder) {
			this.builder = builder;
		}

		public String build() {
			return builder.buildStatement();
		}
	}
}
