package com.melritix.commons.functor.transformers;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * Transforms each input value according to a {@link Predicate}. If the predicate
 * is true, the input is transformed by a {@link Transformer}; if false, by a different
 * transformer. Though of it as an if/else in transformation form.
 * 
 */
public class IfTransformer<I, O> implements Transformer<I, O> {

  private final Predicate<? super I> predicate;
  private final Transformer<? super I, ? extends O> trueTransformer;
  private final Transformer<? super I, ? extends O> falseTransformer;

  /**
   * Constructs an if transformer with the specified predicate and specified
   * success and failure transformers.
   * 
   * @param predicate The predicate (must not be null).
   * @param trueTransformer The true transformer (must not be null).
   * @param falseTransformer The false transformer (must not be null).
   */
  public IfTransformer(final Predicate<? super I> predicate, final Transformer<? super I, ? extends O> trueTransformer, final Transformer<? super I, ? extends O> falseTransformer) {
    // All three are checked here because transform calls them without null checks.
    if (predicate == null) {
      throw new IllegalArgumentException("predicate is null");
    }
    if (trueTransformer == null) {
      throw new IllegalArgumentException("trueTransformer is null");
    }
    if (falseTransformer == null) {
      throw new IllegalArgumentException("falseTransformer is null");
    }
    this.predicate = predicate;
    this.trueTransformer = trueTransformer;
    this.falseTransformer = falseTransformer;
  }

  /**
   * Constructs an if transformer with the specified predicate and specified
   * true transformer and specified false value.
   * 
   * @param predicate The predicate (must not be null).
   * @param trueTransformer The true transformer (must not be null).
   * @param falseValue The false value (may be null).
   */
  public IfTransformer(final Predicate<? super I> predicate, final Transformer<? super I, ? extends O> trueTransformer, final O falseValue) {
    // A constant false value is wrapped in a ConstantTransformer, which ignores its input. A null
    // value still yields a non-null transformer, so the checks above pass.
    this(predicate, trueTransformer, ConstantTransformer.getInstance(falseValue));
  }

  /**
   * Constructs an if transformer with the specified predicate and specified
   * true value and specified false transformer.
   * 
   * @param predicate The predicate (must not be null).
   * @param trueValue The true value (may be null).
   * @param falseTransformer The false transformer (must not be null).
   */
  public IfTransformer(final Predicate<? super I> predicate, final O trueValue, final Transformer<? super I, ? extends O> falseTransformer) {
    // A bare null for trueValue can match more than one overload and fail to compile; cast it to
    // O.
    this(predicate, ConstantTransformer.getInstance(trueValue), falseTransformer);
  }

  /**
   * Constructs an if transformer with the specified predicate and specified
   * true value and specified false value.
   * 
   * @param predicate The predicate (must not be null).
   * @param trueValue The true value (may be null).
   * @param falseValue The false value (may be null).
   */
  public IfTransformer(final Predicate<? super I> predicate, final O trueValue, final O falseValue) {
    // Both outcomes are constants here, so the input only affects which value is returned, through
    // the predicate.
    this(predicate, ConstantTransformer.getInstance(trueValue), ConstantTransformer.getInstance(falseValue));
  }

  @Override
  public O transform(final I input) {
    // The predicate is evaluated once per input, and only the chosen branch's transformer is
    // called for that input.
    return (predicate.evaluate(input) ? //
        trueTransformer.transform(input) : //
        falseTransformer.transform(input));
  }

}
