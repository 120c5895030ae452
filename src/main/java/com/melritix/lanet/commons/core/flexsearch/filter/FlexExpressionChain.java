/*
 * Immutable group of flex expression strings that are ANDed together when formatted. Two chains
 * are equal when their expression sets are equal.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class FlexExpressionChain {
  private final ImmutableSet<String> expressions;

  public FlexExpressionChain(final String expression) {
    this.expressions = CollectionUtils.toImmutableSet(expression);
  }

  public FlexExpressionChain(final Collection<String> expressions) {
    ValidationUtils.checkNull(expressions);
    // The collection form uses the ordered immutable set, whose order format follows when it
    // joins.
    this.expressions = CollectionUtils.toOrderedImmutableSet(expressions);
  }

  /**
   * Merges two chains, adding chain1's expressions before chain2's, into a builder sized for their
   * summed counts.
   */
  public FlexExpressionChain(final FlexExpressionChain chain1, final FlexExpressionChain chain2) {
    ValidationUtils.checkNull(chain1);
    ValidationUtils.checkNull(chain2);
    final ImmutableSetBuilder<String> expressions = new ImmutableSetBuilder<>(chain1.expressions.size() + chain2.expressions.size());
    expressions.addAll(chain1.expressions);
    expressions.addAll(chain2.expressions);
    this.expressions = expressions.freeze();
  }

  public ImmutableSet<String> getExpressions() {
    return expressions;
  }

  /**
   * Joins the expressions with " & ", so expressions a and b give "a & b".
   */
  public String format() {
    return String.join(" & ", expressions);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final FlexExpressionChain that = (FlexExpressionChain)o;
    return Objects.equals(expressions, that.expressions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(expressions);
  }

  @Override
  public String toString() {
    return "FlexExpressionChain [expressions=" + format() + "]";
  }
}
