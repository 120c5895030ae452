/*
 * Builds extraction pipelines in which each Extractor turns a source S into a value V. Static
 * factories and instance combinators wrap extractors inside one another to chain, filter, branch,
 * fall back or gather several results into tuples. A null result means nothing was extracted, and
 * a null Boolean from a predicate counts as neither true nor false; most wrappers stop, skip or
 * switch branch on either. Each non-optimized private subclass has an Optimized subclass:
 * optimize() passes its children's optimized forms to ExtractorClassUtils.getOptimizedCopy, and
 * each Optimized class returns itself from optimize(). Equality is structural over the children,
 * and lambda-based extractors compare by an identity key.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.ImmutableTuple4;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Base type for every extractor in the pipeline; a subclass only has to supply extract, and
 * optimize falls back to returning the same instance.
 */
public abstract class Extractor<S, V> {

  /**
   * Maps one source to one value; the combinators below read a null return as no value and pass it
   * on or replace it rather than failing.
   */
  public abstract V extract(S source);

  /**
   * Default for extractors with nothing to rewrite; the private subclasses override it to rebuild
   * themselves from optimized children.
   */
  public Extractor<S, V> optimize() {
    return this;
  }

  /**
   * Delegates with a null proxy identity, so equality falls back to the function object itself;
   * two separately written lambdas then compare unequal even if they compute the same thing,
   * because lambda objects compare by reference.
   */
  public static <S, V> Extractor<S, V> forFunction(Function<S, V> function) {
    ValidationUtils.checkNull(function);
    return forFunction(function, null);
  }

  /**
   * A non-null proxyIdentity replaces the function in equals, hashCode and toString, so two
   * extractors built from different lambda instances compare equal when callers pass equal keys.
   */
  public static <S, V> Extractor<S, V> forFunction(Function<S, V> function, Object proxyIdentity) {
    ValidationUtils.checkNull(function);
    return new FunctionExtractor<>(function, proxyIdentity);
  }

  /**
   * Same as forFunction except that the function is never called with a null source; a null source
   * yields null directly.
   */
  public static <S, V> Extractor<S, V> extractOrNull(Function<S, V> function) {
    ValidationUtils.checkNull(function);
    return extractOrNull(function, null);
  }

  public static <S, V> Extractor<S, V> extractOrNull(Function<S, V> function, Object proxyIdentity) {
    ValidationUtils.checkNull(function);
    return new ExtractOrNullExtractor<>(function, proxyIdentity);
  }

  /**
   * Tagged with the IDENTITY constant, so every extractor returned here equals every other one,
   * although each call creates a fresh lambda.
   */
  public static <S> Extractor<S, S> identity() {
    return forFunction(s -> s, FunctionIdentities.IDENTITY);
  }

  /**
   * Tags used as proxy identities for the lambda-based extractors created in this class. Alone
   * (IDENTITY) or in a list with the captured argument, they make equality depend on the kind of
   * extractor and its argument instead of on the lambda object.
   */
  private enum FunctionIdentities {
    IDENTITY,
    IS_EQUAL,
    IS_NOT_EQUAL,
    EXTRACT_VALUE
  }

  /**
   * Chains this extractor with nextExtractor; the next step runs only when this one yields a
   * non-null value, and the combined result is null otherwise.
   */
  public <V2> Extractor<S, V2> andThen(Extractor<? super V, V2> nextExtractor) {
    ValidationUtils.checkNull(nextExtractor);
    return andThen(this, nextExtractor);
  }

  /**
   * Static form of the instance andThen; extractor1's result type only has to be a subtype of
   * extractor2's source type.
   */
  public static <S, S2, V> Extractor<S, V> andThen(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new AndThenExtractor<>(extractor1, extractor2);
  }

  /**
   * Unlike andThen, the next extractor always runs and can receive null, so compose fits a next
   * step that must see a missing value, such as one that supplies a default.
   */
  public <V2> Extractor<S, V2> compose(Extractor<? super V, V2> nextExtractor) {
    ValidationUtils.checkNull(nextExtractor);
    return compose(this, nextExtractor);
  }

  /**
   * Static form of compose, with the same typing as the static andThen but producing a
   * ComposeExtractor.
   */
  public static <S, S2, V> Extractor<S, V> compose(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new ComposeExtractor<>(extractor1, extractor2);
  }

  /**
   * Falls back to the given extractor, applied to the same source, whenever this one returns null.
   */
  public Extractor<S, V> orElse(Extractor<? super S, ? extends V> extractor) {
    ValidationUtils.checkNull(extractor);
    return withFallback(this, extractor);
  }

  /**
   * The fallback may accept a wider source and return a narrower value, so a general default
   * extractor can back up a specific one.
   */
  public static <S, V> Extractor<S, V> withFallback(Extractor<S, V> extractor1, Extractor<? super S, ? extends V> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new WithFallbackExtractor<>(extractor1, extractor2);
  }

  /**
   * Turns this extractor into a presence test: the result is the given constant when this
   * extractor finds something and null when it finds nothing.
   */
  public <V2> Extractor<S, V2> andThenValue(V2 value) {
    return new AndThenValueExtractor<>(this, value);
  }

  /**
   * Replaces a null result with the given value; when that value is itself null the wrapper
   * returns exactly what the inner extractor returns.
   */
  public Extractor<S, V> orElseValue(V value) {
    return new OrElseValueExtractor<>(this, value);
  }

  /**
   * The identity list [IS_EQUAL, value] makes isEqual("a") equal to any other isEqual("a"), since
   * list equality compares element by element. Objects.equals copes with null on either side, so
   * isEqual(null) answers TRUE only for a null source and never answers null.
   */
  public static <S> Extractor<S, Boolean> isEqual(Object value) {
    return forFunction(s -> Objects.equals(s, value), Arrays.asList(FunctionIdentities.IS_EQUAL, value));
  }

  /**
   * Mirror of isEqual with the answer inverted; the IS_NOT_EQUAL tag keeps it from ever comparing
   * equal to isEqual of the same value.
   */
  public static <S> Extractor<S, Boolean> isNotEqual(Object value) {
    return forFunction(s -> !Objects.equals(s, value), Arrays.asList(FunctionIdentities.IS_NOT_EQUAL, value));
  }

  /**
   * Inverts the predicate's answer but keeps null as null, so a predicate that cannot decide stays
   * undecided.
   */
  public static <S> Extractor<S, Boolean> negate(Extractor<S, Boolean> extractor) {
    ValidationUtils.checkNull(extractor);
    return new NegateExtractor<>(extractor);
  }

  /**
   * Built from isEqual(null), so it compares equal to any other isNull() or isEqual(null)
   * extractor.
   */
  public static <S> Extractor<S, Boolean> isNull() {
    return isEqual(null);
  }

  /**
   * Built from isNotEqual(null); it answers TRUE for every non-null source and FALSE for null.
   */
  public static <S> Extractor<S, Boolean> isNotNull() {
    return isNotEqual(null);
  }

  /**
   * Runs the predicate on the source before the extractor. The prefilter variants test the source
   * S, while the filter variants further down test the extracted V.
   */
  public Extractor<S, V> prefilterAccept(Extractor<? super S, Boolean> predicate) {
    ValidationUtils.checkNull(predicate);
    return prefilterAccept(this, predicate);
  }

  /**
   * Both arguments accept a wider source type than S, so a general predicate can guard a specific
   * extractor.
   */
  public static <S, V> Extractor<S, V> prefilterAccept(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
    ValidationUtils.checkNull(extractor);
    ValidationUtils.checkNull(predicate);
    return new PrefilterAcceptExtractor<>(extractor, predicate);
  }

  /**
   * Inverse of prefilterAccept: the extractor runs only when the predicate answers FALSE on the
   * source.
   */
  public Extractor<S, V> prefilterReject(Extractor<? super S, Boolean> predicate) {
    ValidationUtils.checkNull(predicate);
    return prefilterReject(this, predicate);
  }

  public static <S, V> Extractor<S, V> prefilterReject(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
    ValidationUtils.checkNull(extractor);
    ValidationUtils.checkNull(predicate);
    return new PrefilterRejectExtractor<>(extractor, predicate);
  }

  /**
   * Extracts first, then keeps the value only when the predicate answers TRUE; the predicate is
   * called even when the extracted value is null.
   */
  public Extractor<S, V> filterAccept(Extractor<? super V, Boolean> predicate) {
    return filterAccept(this, predicate);
  }

  /**
   * Static form; the predicate may accept any supertype of V.
   */
  public static <S, V> Extractor<S, V> filterAccept(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
    ValidationUtils.checkNull(extractor);
    ValidationUtils.checkNull(predicate);
    return new FilterAcceptExtractor<>(extractor, predicate);
  }

  /**
   * Keeps the extracted value only when the predicate answers FALSE for it.
   */
  public Extractor<S, V> filterReject(Extractor<? super V, Boolean> predicate) {
    return filterReject(this, predicate);
  }

  /**
   * Static form of filterReject, with the same wildcard on the predicate as filterAccept.
   */
  public static <S, V> Extractor<S, V> filterReject(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
    ValidationUtils.checkNull(extractor);
    ValidationUtils.checkNull(predicate);
    return new FilterRejectExtractor<>(extractor, predicate);
  }

  /**
   * Keeps the extracted value only when it equals the given value, so the result is either that
   * value or null.
   */
  public Extractor<S, V> filterAcceptValue(V value) {
    return filterAccept(Extractor.isEqual(value));
  }

  /**
   * Drops the extracted value when it equals the given value. For a non-null given value, a null
   * extraction makes isEqual answer FALSE, which lets the null through unchanged.
   */
  public Extractor<S, V> filterRejectValue(V value) {
    return filterReject(Extractor.isEqual(value));
  }

  /**
   * Constant-null extractor; firstSuccessful and switchOn return it for an empty extractor list.
   */
  public static <S, V> Extractor<S, V> extractNull() {
    return Extractor.extractValue(null);
  }

  /**
   * Ignores the source and returns the captured value; the identity list [EXTRACT_VALUE, value]
   * makes two constant extractors with equal values compare equal.
   */
  public static <S, V> Extractor<S, V> extractValue(V value) {
    return Extractor.forFunction(s -> value, Arrays.asList(FunctionIdentities.EXTRACT_VALUE, value));
  }

  /**
   * Returns an extractor over a whole collection that yields the first element, in the
   * collection's iteration order, for which the predicate answers TRUE.
   */
  public static <S, C extends Collection<S>> Extractor<C, S> findFirst(Extractor<S, Boolean> predicate) {
    ValidationUtils.checkNull(predicate);
    return new FindFirstExtractor<>(predicate);
  }

  /**
   * Varargs entry point; it converts the array to an immutable list and applies the list
   * overload's rules.
   */
  @SafeVarargs
  public static <S, V> Extractor<S, V> firstSuccessful(Extractor<? super S, ? extends V>... extractors) {
    return Extractor.<S, V>firstSuccessful(CollectionUtils.toImmutableList(extractors));
  }

  public static <S, V> Extractor<S, V> firstSuccessful(List<? extends Extractor<? super S, ? extends V>> extractors) {
    ValidationUtils.checkNull(extractors);
    // An empty list gives the constant-null extractor; because FirstSuccessfulExtractor would
    // return null for every source anyway, the result is the same.
    if (extractors.isEmpty()) {
      return extractNull();
    }
    else if (extractors.size() == 1) {
      return (Extractor<S, V>) extractors.get(0);
    }

    // Two or more extractors are tried in list order at extraction time; the list is converted to
    // an ImmutableList before it is stored.
    return new FirstSuccessfulExtractor<>(CollectionUtils.toImmutableList(extractors));
  }

  /**
   * Builds the same PrefilterAcceptExtractor as prefilterAccept, with the arguments in if-then
   * order, so ifThen(p, e) equals prefilterAccept(e, p).
   */
  public static <S, V> Extractor<S, V> ifThen(Extractor<? super S, Boolean> predicate, Extractor<? super S, ? extends V> extractor) {
    ValidationUtils.checkNull(predicate);
    ValidationUtils.checkNull(extractor);
    return new PrefilterAcceptExtractor<>(extractor, predicate);
  }

  /**
   * Picks extractor1 when the predicate answers TRUE and extractor2 otherwise, including when the
   * predicate answers null.
   */
  public static <S, V> Extractor<S, V> ifThenElse(Extractor<? super S, Boolean> predicate, Extractor<? super S, ? extends V> extractor1, Extractor<? super S, ? extends V> extractor2) {
    ValidationUtils.checkNull(predicate);
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new IfThenElseExtractor<>(predicate, extractor1, extractor2);
  }

  /**
   * Varargs form; the cases array becomes an immutable list in the same order, and positions in it
   * are the selector values.
   */
  @SafeVarargs
  public static <S, V> Extractor<S, V> switchOn(Extractor<? super S, ? extends Number> caseSelector, Extractor<? super S, ? extends V>... cases) {
    return switchOn(caseSelector, CollectionUtils.toImmutableList(cases));
  }

  /**
   * Selects a case by the number the selector extracts, used as a zero-based index. An empty case
   * list becomes the constant-null extractor before any selector runs.
   */
  public static <S, V> Extractor<S, V> switchOn(Extractor<? super S, ? extends Number> caseSelector, List<? extends Extractor<? super S, ? extends V>> cases) {
    ValidationUtils.checkNull(caseSelector);
    ValidationUtils.checkNull(cases);
    if (cases.isEmpty()) {
      return extractNull();
    }

    return new SwitchOnExtractor<>(caseSelector, CollectionUtils.toImmutableList(cases));
  }

  /**
   * Returns the same extractor instance, cast to a supertype of V; this holds because extract only
   * produces values, so every V is also a V2.
   */
  public static <S, V2, V extends V2> Extractor<S, V2> widenExtractedType(Extractor<S, V> extractor, Class<V2> widenedType) {
    return (Extractor<S, V2>) extractor;
  }

  /**
   * Yields a pair only when both extractors answer non-null; the second extractor is not called
   * when the first gives null.
   */
  public static <S, V, W> Extractor<S, ImmutablePair<V, W>> pair(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new PairExtractor<>(extractor1, extractor2);
  }

  /**
   * Always builds a pair, calls both extractors, and stores nulls as they come.
   */
  public static <S, V, W> Extractor<S, ImmutablePair<V, W>> pairOO(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new PairOOExtractor<>(extractor1, extractor2);
  }

  /**
   * Needs a non-null first value; the second extractor runs only after that and may put null into
   * the pair.
   */
  public static <S, V, W> Extractor<S, ImmutablePair<V, W>> pairRO(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new PairROExtractor<>(extractor1, extractor2);
  }

  /**
   * Yields a triple only when all three answers are non-null, stopping at the first null without
   * calling the later extractors.
   */
  public static <S, V, W, X> Extractor<S, ImmutableTriple<V, W, X>> triple(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    ValidationUtils.checkNull(extractor3);
    return new TripleExtractor<>(extractor1, extractor2, extractor3);
  }

  /**
   * Always calls all three extractors and builds the triple, nulls included.
   */
  public static <S, V, W, X> Extractor<S, ImmutableTriple<V, W, X>> tripleOOO(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    ValidationUtils.checkNull(extractor3);
    return new TripleOOOExtractor<>(extractor1, extractor2, extractor3);
  }

  /**
   * Requires non-null first and second values; the third may be null inside the triple.
   */
  public static <S, V, W, X> Extractor<S, ImmutableTriple<V, W, X>> tripleRRO(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    ValidationUtils.checkNull(extractor3);
    return new TripleRROExtractor<>(extractor1, extractor2, extractor3);
  }

  /**
   * Requires only a non-null first value; the second and third may be null.
   */
  public static <S, V, W, X> Extractor<S, ImmutableTriple<V, W, X>> tripleROO(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    ValidationUtils.checkNull(extractor3);
    return new TripleROOExtractor<>(extractor1, extractor2, extractor3);
  }

  /**
   * Yields a four-tuple only when all four answers are non-null, calling them in order and
   * stopping at the first null.
   */
  public static <S, V, W, X, Y> Extractor<S, ImmutableTuple4<V, W, X, Y>> tuple4(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3, Extractor<S, Y> extractor4) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    ValidationUtils.checkNull(extractor3);
    ValidationUtils.checkNull(extractor4);
    return new Tuple4Extractor<>(extractor1, extractor2, extractor3, extractor4);
  }

  /**
   * V must be Comparable to itself so the two results can be ordered; both extractors run on every
   * call.
   */
  public static <S, V extends Comparable<V>> Extractor<S, V> max(Extractor<S, V> extractor1, Extractor<S, V> extractor2) {
    ValidationUtils.checkNull(extractor1);
    ValidationUtils.checkNull(extractor2);
    return new PairMaxExtractor<>(extractor1, extractor2);
  }

  /**
   * Adapter from a plain Function; its equality key is proxyIdentity when set and the function
   * object otherwise.
   */
  private static class FunctionExtractor<S, V> extends Extractor<S, V> {
    /**
     * Protected so that OptimizedFunctionExtractor can call it directly from its own extract.
     */
    protected final Function<S, V> function;
    private final Object proxyIdentity;

    public FunctionExtractor(Function<S, V> function, Object proxyIdentity) {
      ValidationUtils.checkNull(function);
      this.function = function;
      this.proxyIdentity = proxyIdentity;
    }

    @Override
    public V extract(S source) {
      return function.apply(source);
    }

    /**
     * Hands the helper three lazy suppliers: the equality key, then parameter types and arguments
     * that line up with the (Function, Object) constructor of OptimizedFunctionExtractor. A
     * function has no child extractors, so the arguments are the current fields unchanged.
     */
    @Override
    public Extractor<S, V> optimize() {
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedFunctionExtractor.class,
          () -> proxyIdentity != null ? proxyIdentity : function,
          () -> Arrays.asList(Function.class, Object.class),
          () -> Arrays.asList(function, proxyIdentity)
      );
    }

    /**
     * Final and based on instanceof, so an OptimizedFunctionExtractor and a FunctionExtractor with
     * the same key are equal. A null proxy on one side and a proxy equal to the other's function
     * also compare equal, because both reduce to the same key.
     */
    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.FunctionExtractor<?, ?>)) return false;
      final FunctionExtractor<?, ?> fe = (FunctionExtractor<?, ?>) o;
      final Object identity1 = proxyIdentity != null ? proxyIdentity : function;
      final Object identity2 = fe.proxyIdentity != null ? fe.proxyIdentity : fe.function;
      return Objects.equals(identity1, identity2);
    }

    /**
     * Hashes the same key that equals compares, keeping equal extractors in the same hash bucket.
     */
    @Override
    public final int hashCode() {
      final Object identity = proxyIdentity != null ? proxyIdentity : function;
      return Objects.hash(identity);
    }

    /**
     * Prints the key rather than both fields, so a proxied extractor shows its tag list such as
     * [IS_EQUAL, a] instead of the lambda.
     */
    @Override
    public final String toString() {
      final Object identity = proxyIdentity != null ? proxyIdentity : function;
      return "FunctionExtractor[" + identity + "]";
    }
  }

  /**
   * Terminal form of FunctionExtractor: it has the same extract, and optimize returns itself, so
   * repeated optimize calls stop here.
   */
  private static final class OptimizedFunctionExtractor<S, V> extends FunctionExtractor<S, V> {
    public OptimizedFunctionExtractor(Function<S, V> function, Object proxyIdentity) {
      super(function, proxyIdentity);
    }

    @Override
    public V extract(S source) {
      return function.apply(source);
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Guards the function against a null source and returns null instead, so the wrapped function
   * never receives null.
   */
  private static class ExtractOrNullExtractor<S, V> extends Extractor<S, V> {
    protected final Function<S, V> function;
    private final Object proxyIdentity;

    public ExtractOrNullExtractor(Function<S, V> function, Object proxyIdentity) {
      ValidationUtils.checkNull(function);
      this.function = function;
      this.proxyIdentity = proxyIdentity;
    }

    @Override
    public V extract(S source) {
      return source != null ? function.apply(source) : null;
    }

    /**
     * Same supplier layout as FunctionExtractor.optimize, targeting
     * OptimizedExtractOrNullExtractor's (Function, Object) constructor.
     */
    @Override
    public Extractor<S, V> optimize() {
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedExtractOrNullExtractor.class,
          () -> proxyIdentity != null ? proxyIdentity : function,
          () -> Arrays.asList(Function.class, Object.class),
          () -> Arrays.asList(function, proxyIdentity)
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Only other ExtractOrNullExtractor instances can match, so it never equals a
      // FunctionExtractor built from the same function or key, which reflects their different null
      // handling.
      if (!(o instanceof ExtractOrNullExtractor<?, ?>)) return false;
      final ExtractOrNullExtractor<?, ?> eone = (ExtractOrNullExtractor<?, ?>) o;
      final Object identity1 = proxyIdentity != null ? proxyIdentity : function;
      final Object identity2 = eone.proxyIdentity != null ? eone.proxyIdentity : eone.function;
      return Objects.equals(identity1, identity2);
    }

    /**
     * Hashes the same proxy-or-function key that equals uses.
     */
    @Override
    public final int hashCode() {
      final Object identity = proxyIdentity != null ? proxyIdentity : function;
      return Objects.hash(identity);
    }

    @Override
    public final String toString() {
      final Object identity = proxyIdentity != null ? proxyIdentity : function;
      return "ExtractOrNullExtractor[" + identity + "]";
    }
  }

  /**
   * Terminal form: it keeps the null-source guard and returns itself from optimize.
   */
  private static final class OptimizedExtractOrNullExtractor<S, V> extends ExtractOrNullExtractor<S, V> {
    public OptimizedExtractOrNullExtractor(Function<S, V> function, Object proxyIdentity) {
      super(function, proxyIdentity);
    }

    @Override
    public V extract(S source) {
      return source != null ? function.apply(source) : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Chain whose second step runs only on a non-null intermediate value.
   */
  private static class AndThenExtractor<S, S2, V> extends Extractor<S, V> {
    protected final Extractor<S, ? extends S2> extractor1;
    protected final Extractor<S2, V> extractor2;

    public AndThenExtractor(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
      // A null from extractor1 ends the chain here, so extractor2 is never handed null.
      final S2 value = extractor1.extract(source);
      return value != null ? extractor2.extract(value) : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // The first supplier lists both children, and the other two line up with the (extractor1,
      // extractor2) constructor, in that order, with each child's optimized form.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedAndThenExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    /**
     * Two chains built from equal steps in the same order are equal. This depends on the
     * children's own equals, so a chain of unproxied lambdas equals only a chain that reuses those
     * same lambda instances.
     */
    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AndThenExtractor<?, ?, ?>)) return false;
      final AndThenExtractor<?, ?, ?> ate = (AndThenExtractor<?, ?, ?>) o;
      return Objects.equals(extractor1, ate.extractor1)
        && Objects.equals(extractor2, ate.extractor2);
    }

    /**
     * Hashes both children in order, matching the fields equals compares.
     */
    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "AndThenExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of AndThenExtractor, holding already optimized children and returning itself
   * from optimize.
   */
  private static class OptimizedAndThenExtractor<S, S2, V> extends AndThenExtractor<S, S2, V> {
    public OptimizedAndThenExtractor(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
      super(extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
      final S2 value = extractor1.extract(source);
      return value != null ? extractor2.extract(value) : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Chain with no null guard between its two steps.
   */
  private static class ComposeExtractor<S, S2, V> extends Extractor<S, V> {
    protected final Extractor<S, ? extends S2> extractor1;
    protected final Extractor<S2, V> extractor2;

    public ComposeExtractor(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
      // extractor2 receives extractor1's result as is, null included; for example, with
      // extractValue(0) as the second step, a missing value still turns into 0.
      return extractor2.extract(extractor1.extract(source));
    }

    @Override
    public Extractor<S, V> optimize() {
      // Optimizes both children in the order the (extractor1, extractor2) constructor of
      // OptimizedComposeExtractor expects.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedComposeExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // The class check keeps a ComposeExtractor from ever equaling an AndThenExtractor with the
      // same children, which matters because the two treat null differently.
      if (!(o instanceof ComposeExtractor<?, ?, ?>)) return false;
      final ComposeExtractor<?, ?, ?> ce = (ComposeExtractor<?, ?, ?>) o;
      return Objects.equals(extractor1, ce.extractor1)
        && Objects.equals(extractor2, ce.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "ComposeExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of ComposeExtractor; its extract passes null through exactly like the parent.
   */
  private static class OptimizedComposeExtractor<S, S2, V> extends ComposeExtractor<S, S2, V> {
    public OptimizedComposeExtractor(Extractor<S, ? extends S2> extractor1, Extractor<S2, V> extractor2) {
      super(extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
      return extractor2.extract(extractor1.extract(source));
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Two-step fallback in which the second extractor is consulted only on a null first answer.
   */
  private static class WithFallbackExtractor<S, V> extends Extractor<S, V> {

    protected final Extractor<S, V> extractor1;
    /**
     * Wildcards let the fallback take a wider source and return a subtype of V.
     */
    protected final Extractor<? super S, ? extends V> extractor2;

    public WithFallbackExtractor(Extractor<S, V> extractor1, Extractor<? super S, ? extends V> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
      // extractor2 runs only on a null from extractor1 and on the original source, so a non-null
      // first answer costs a single call.
      V value = extractor1.extract(source);
      if (value == null) {
        value = extractor2.extract(source);
      }
      return value;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Both children are optimized; the order matters because extractor1 is always tried first.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedWithFallbackExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Equality depends on order as well as content, so swapping primary and fallback produces an
      // unequal extractor.
      if (!(o instanceof Extractor.WithFallbackExtractor<?, ?>)) return false;
      final WithFallbackExtractor<?, ?> wfe = (Extractor.WithFallbackExtractor<?, ?>) o;
      return Objects.equals(extractor1, wfe.extractor1)
        && Objects.equals(extractor2, wfe.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "WithFallbackExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of WithFallbackExtractor; it returns itself from optimize.
   */
  private static class OptimizedWithFallbackExtractor<S, V> extends WithFallbackExtractor<S, V> {
    public OptimizedWithFallbackExtractor(Extractor<S, V> extractor1, Extractor<? super S, ? extends V> extractor2) {
      super(extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
      V value = extractor1.extract(source);
      if (value == null) {
        value = extractor2.extract(source);
      }
      return value;
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Presence test that swaps any non-null inner result for a fixed value.
   */
  private static class AndThenValueExtractor<S, S2, V> extends Extractor<S, V> {

    /**
     * Its value type is a wildcard because only whether the inner extractor returns null matters,
     * never the value itself.
     */
    protected final Extractor<S, ?> extractor;
    protected final V value;

    public AndThenValueExtractor(Extractor<S, ?> extractor, V value) {
      ValidationUtils.checkNull(extractor);
      this.extractor = extractor;
      this.value = value;
    }

    @Override
    public V extract(S source) {
      // With value "yes", a source for which the inner extractor returns 5 gives "yes", and one
      // for which it returns null gives null.
      return extractor.extract(source) != null ? value : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Only the inner extractor is optimized; the constant is passed through unchanged, matching
      // the (Extractor, Object) parameter types.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedAndThenValueExtractor.class,
          () -> Arrays.asList(extractor, value),
          () -> Arrays.asList(Extractor.class, Object.class),
          () -> Arrays.asList(extractor.optimize(), value)
      );
    }

    @Override
    public final boolean equals(Object o) {
      // Equal when both the inner extractor and the constant match, so andThenValue("yes") and
      // andThenValue("no") over the same extractor differ.
      if (this == o) return true;
      if (!(o instanceof Extractor.AndThenValueExtractor<?, ?, ?>)) return false;
      final AndThenValueExtractor<?, ?, ?> atve = (Extractor.AndThenValueExtractor<?, ?, ?>) o;
      return Objects.equals(extractor, atve.extractor)
        && Objects.equals(value, atve.value);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, value);
    }

    @Override
    public final String toString() {
      return "AndThenValueExtractor[extractor=" + extractor + ",value=" + value + "]";
    }
  }

  /**
   * Terminal form of AndThenValueExtractor.
   */
  private static class OptimizedAndThenValueExtractor<S, S2, V> extends AndThenValueExtractor<S, S2, V> {
    public OptimizedAndThenValueExtractor(Extractor<S, ?> extractor, V value) {
      super(extractor, value);
    }

    @Override
    public V extract(S source) {
      return extractor.extract(source) != null ? value : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Substitutes a default whenever the inner extractor returns null.
   */
  private static class OrElseValueExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<S, V> extractor;
    protected final V value;

    public OrElseValueExtractor(Extractor<S, V> extractor, V value) {
      ValidationUtils.checkNull(extractor);
      this.extractor = extractor;
      this.value = value;
    }

    @Override
    public V extract(S source) {
      // The local variable shadows the field, so the default must be read as this.value.
      final V value = extractor.extract(source);
      return value != null ? value : this.value;
    }

    @Override
    public Extractor<S, V> optimize() {
      // As with AndThenValueExtractor, the default value is passed unchanged and only the inner
      // extractor is optimized.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedOrElseValueExtractor.class,
          () -> Arrays.asList(extractor, value),
          () -> Arrays.asList(Extractor.class, Object.class),
          () -> Arrays.asList(extractor.optimize(), value)
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Compares both the inner extractor and the default, so orElseValue(0) and orElseValue(1)
      // over the same extractor are unequal.
      if (!(o instanceof Extractor.OrElseValueExtractor<?, ?>)) return false;
      final OrElseValueExtractor<?, ?> oeve = (Extractor.OrElseValueExtractor<?, ?>) o;
      return Objects.equals(extractor, oeve.extractor)
        && Objects.equals(value, oeve.value);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, value);
    }

    @Override
    public final String toString() {
      return "OrElseValueExtractor[extractor=" + extractor + ",value=" + value + "]";
    }
  }

  /**
   * Terminal form of OrElseValueExtractor.
   */
  private static class OptimizedOrElseValueExtractor<S, V> extends OrElseValueExtractor<S, V> {
    public OptimizedOrElseValueExtractor(Extractor<S, V> extractor, V value) {
      super(extractor, value);
    }

    @Override
    public V extract(S source) {
      final V value = extractor.extract(source);
      return value != null ? value : this.value;
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Boolean inverter that leaves an undecided predicate undecided.
   */
  private static class NegateExtractor<S> extends Extractor<S, Boolean> {
    protected final Extractor<S, Boolean> extractor;

    public NegateExtractor(Extractor<S, Boolean> extractor) {
      ValidationUtils.checkNull(extractor);
      this.extractor = extractor;
    }

    @Override
    public Boolean extract(S source) {
      // TRUE maps to FALSE and FALSE to TRUE, while null passes through unchanged.
      final Boolean value = extractor.extract(source);
      return value != null ? !value : null;
    }

    @Override
    public Extractor<S, Boolean> optimize() {
      // A single child, so the supplier lists each hold one element in the shape of the
      // one-argument constructor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedNegateExtractor.class,
          () -> Arrays.asList(extractor),
          () -> Arrays.asList(Extractor.class),
          () -> Arrays.asList(extractor.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Equality compares only the wrapped predicate; a negate of a negate is a new two-level
      // object and does not equal the original predicate.
      if (!(o instanceof NegateExtractor<?>)) return false;
      final NegateExtractor<?> ne = (NegateExtractor<?>) o;
      return Objects.equals(extractor, ne.extractor);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor);
    }

    @Override
    public final String toString() {
      return "NegateExtractor[extractor=" + extractor + "]";
    }
  }

  /**
   * Terminal form of NegateExtractor.
   */
  private static class OptimizedNegateExtractor<S> extends NegateExtractor<S> {
    public OptimizedNegateExtractor(Extractor<S, Boolean> extractor) {
      super(extractor);
    }
    @Override
    public Boolean extract(S source) {
      final Boolean value = extractor.extract(source);
      return value != null ? !value : null;
    }

    @Override
    public Extractor<S, Boolean> optimize() {
      return this;
    }
  }

  /**
   * Source-side guard that runs the predicate first and the extractor only on TRUE.
   */
  private static class PrefilterAcceptExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<? super S, ? extends V> extractor;
    protected final Extractor<? super S, Boolean> predicate;

    public PrefilterAcceptExtractor(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(predicate);
      this.extractor = extractor;
      this.predicate = predicate;
    }

    @Override
    public V extract(S source) {

      // Only Boolean.TRUE lets the extractor run; FALSE and null both give null without calling
      // the extractor at all.
      Boolean predicateResult = predicate.extract(source);

      return predicateResult != null && predicateResult ? extractor.extract(source) : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // The predicate and extractor are optimized separately and passed in constructor order:
      // extractor first, then predicate.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPrefilterAcceptExtractor.class,
          () -> Arrays.asList(extractor, predicate),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor.optimize(), predicate.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // ifThen and prefilterAccept both build this class, so they compare equal when given the
      // same predicate and extractor.
      if (!(o instanceof Extractor.PrefilterAcceptExtractor<?, ?>)) return false;
      final PrefilterAcceptExtractor<?, ?> pae = (Extractor.PrefilterAcceptExtractor<?, ?>) o;
      return Objects.equals(extractor, pae.extractor)
        && Objects.equals(predicate, pae.predicate);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
      return "PrefilterAcceptExtractor[extractor=" + extractor + ",predicate=" + predicate + "]";
    }
  }

  /**
   * Terminal form of PrefilterAcceptExtractor.
   */
  private static class OptimizedPrefilterAcceptExtractor<S, V> extends PrefilterAcceptExtractor<S, V> {
    public OptimizedPrefilterAcceptExtractor(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
      super(extractor, predicate);
    }
    @Override
    public V extract(S source) {
      Boolean predicateResult = predicate.extract(source);

      return predicateResult != null && predicateResult ? extractor.extract(source) : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Source-side guard that runs the extractor only when the predicate answers FALSE.
   */
  private static class PrefilterRejectExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<? super S, ? extends V> extractor;
    protected final Extractor<? super S, Boolean> predicate;

    public PrefilterRejectExtractor(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(predicate);
      this.extractor = extractor;
      this.predicate = predicate;
    }

    @Override
    public V extract(S source) {

      // Only Boolean.FALSE lets the extractor run. A null predicate answer gives null just as TRUE
      // does, so undecided sources are skipped by both prefilter kinds.
      Boolean predicateResult = predicate.extract(source);

      return predicateResult != null && !predicateResult ? extractor.extract(source) : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Same supplier layout as PrefilterAcceptExtractor, targeting the reject variant.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPrefilterRejectExtractor.class,
          () -> Arrays.asList(extractor, predicate),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor.optimize(), predicate.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Never equals a PrefilterAcceptExtractor with the same children, because the two pass
      // opposite sources.
      if (!(o instanceof Extractor.PrefilterRejectExtractor<?, ?>)) return false;
      final PrefilterRejectExtractor<?, ?> pre = (Extractor.PrefilterRejectExtractor<?, ?>) o;
      return Objects.equals(extractor, pre.extractor)
        && Objects.equals(predicate, pre.predicate);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
      return "PrefilterRejectExtractor[extractor=" + extractor + ",predicate=" + predicate + "]";
    }
  }

  /**
   * Terminal form of PrefilterRejectExtractor.
   */
  private static class OptimizedPrefilterRejectExtractor<S, V> extends PrefilterRejectExtractor<S, V> {
    public OptimizedPrefilterRejectExtractor(Extractor<? super S, ? extends V> extractor, Extractor<? super S, Boolean> predicate) {
      super(extractor, predicate);
    }
    @Override
    public V extract(S source) {
      Boolean predicateResult = predicate.extract(source);

      return predicateResult != null && !predicateResult ? extractor.extract(source) : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Value-side filter: it extracts first, then keeps the value only on a TRUE answer about that
   * value.
   */
  private static class FilterAcceptExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<S, V> extractor;
    protected final Extractor<? super V, Boolean> predicate;

    public FilterAcceptExtractor(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(predicate);
      this.extractor = extractor;
      this.predicate = predicate;
    }

    @Override
    public V extract(S source) {

      final V value = extractor.extract(source);

      // The predicate receives null when the extractor found nothing, so a predicate used here has
      // to cope with null input; the isEqual-based predicates do.
      Boolean predicateResult = predicate.extract(value);

      // With isEqual(3), value 3 gives TRUE and is returned, value 4 gives FALSE and becomes null,
      // and a null predicate answer also gives null.
      return predicateResult != null && predicateResult ? value : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Both children are optimized; the predicate still tests V after optimization.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedFilterAcceptExtractor.class,
          () -> Arrays.asList(extractor, predicate),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor.optimize(), predicate.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.FilterAcceptExtractor<?, ?>)) return false;
      final FilterAcceptExtractor<?, ?> fae = (Extractor.FilterAcceptExtractor<?, ?>) o;
      return Objects.equals(extractor, fae.extractor)
        && Objects.equals(predicate, fae.predicate);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
      return "FilterAcceptExtractor[extractor=" + extractor + ",predicate=" + predicate + "]";
    }
  }

  /**
   * Terminal form of FilterAcceptExtractor.
   */
  private static class OptimizedFilterAcceptExtractor<S, V> extends FilterAcceptExtractor<S, V> {
    public OptimizedFilterAcceptExtractor(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
      super(extractor, predicate);
    }
    @Override
    public V extract(S source) {
      final V value = extractor.extract(source);

      Boolean predicateResult = predicate.extract(value);

      return predicateResult != null && predicateResult ? value : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Value-side filter that keeps a value only when the predicate answers FALSE about it.
   */
  private static class FilterRejectExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<S, V> extractor;
    protected final Extractor<? super V, Boolean> predicate;

    public FilterRejectExtractor(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
      ValidationUtils.checkNull(extractor);
      ValidationUtils.checkNull(predicate);
      this.extractor = extractor;
      this.predicate = predicate;
    }

    @Override
    public V extract(S source) {

      final V value = extractor.extract(source);

      Boolean predicateResult = predicate.extract(value);

      // With isEqual(3), value 4 is returned and 3 becomes null; a null predicate answer also
      // drops the value.
      return predicateResult != null && !predicateResult ? value : null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Same supplier layout as FilterAcceptExtractor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedFilterRejectExtractor.class,
          () -> Arrays.asList(extractor, predicate),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor.optimize(), predicate.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Distinct from FilterAcceptExtractor in equality even with equal children, matching their
      // opposite outcomes.
      if (!(o instanceof Extractor.FilterRejectExtractor<?, ?>)) return false;
      final FilterRejectExtractor<?, ?> fre = (Extractor.FilterRejectExtractor<?, ?>) o;
      return Objects.equals(extractor, fre.extractor)
        && Objects.equals(predicate, fre.predicate);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
      return "FilterRejectExtractor[extractor=" + extractor + ",predicate=" + predicate + "]";
    }
  }

  /**
   * Terminal form of FilterRejectExtractor.
   */
  private static class OptimizedFilterRejectExtractor<S, V> extends FilterRejectExtractor<S, V> {
    public OptimizedFilterRejectExtractor(Extractor<S, V> extractor, Extractor<? super V, Boolean> predicate) {
      super(extractor, predicate);
    }
    @Override
    public V extract(S source) {
      final V value = extractor.extract(source);

      Boolean predicateResult = predicate.extract(value);

      return predicateResult != null && !predicateResult ? value : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Collection search that returns the first element matching the predicate; its type parameters
   * are listed collection first, the reverse of the findFirst factory.
   */
  private static class FindFirstExtractor<C extends Collection<S>, S> extends Extractor<C, S> {

    protected final Extractor<S, Boolean> predicate;

    public FindFirstExtractor(Extractor<S, Boolean> predicate) {
      ValidationUtils.checkNull(predicate);
      this.predicate = predicate;
    }

    @Override
    public S extract(C sources) {
      // Stops at the first element whose predicate answer is TRUE. A null answer counts as no
      // match, and an empty collection or a collection with no match returns null.
      for (S source: sources) {
        Boolean match = predicate.extract(source);
        if (match != null && match) {
          return source;
        }
      }

      return null;
    }

    @Override
    public Extractor<C, S> optimize() {
      // Only the predicate can be optimized; the collection arrives per call and is never stored.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedFindFirstExtractor.class,
          () -> Arrays.asList(predicate),
          () -> Arrays.asList(Extractor.class),
          () -> Arrays.asList(predicate.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Equal whenever the predicates are equal, because no other state is held.
      if (!(o instanceof Extractor.FindFirstExtractor<?, ?>)) return false;
      final FindFirstExtractor<?, ?> ffe = (Extractor.FindFirstExtractor<?, ?>) o;
      return Objects.equals(predicate, ffe.predicate);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(predicate);
    }

    @Override
    public final String toString() {
      return "FindFirstExtractor[," + "predicate=" + predicate + "]";
    }
  }

  /**
   * Terminal form of FindFirstExtractor.
   */
  private static class OptimizedFindFirstExtractor<C extends Collection<S>, S> extends FindFirstExtractor<C, S> {
    public OptimizedFindFirstExtractor(Extractor<S, Boolean> predicate) {
      super(predicate);
    }
    @Override
    public S extract(C sources) {
      for (S source: sources) {
        Boolean match = predicate.extract(source);
        if (match != null && match) {
          return source;
        }
      }

      return null;
    }
    @Override
    public Extractor<C, S> optimize() {
      return this;
    }
  }

  /**
   * Ordered alternatives; the first non-null answer wins.
   */
  private static class FirstSuccessfulExtractor<S, V> extends Extractor<S, V> {
    protected final ImmutableList<? extends Extractor<? super S, ? extends V>> extractors;

    public FirstSuccessfulExtractor(ImmutableList<? extends Extractor<? super S, ? extends V>> extractors) {
      ValidationUtils.checkNull(extractors);
      this.extractors = extractors;
    }

    @Override
    public V extract(S source) {
      // Later extractors are never called once one answers non-null; with answers null, "b", "c"
      // the result is "b" after two calls.
      for (Extractor<? super S, ? extends V> extractor : extractors) {
        final V value = extractor.extract(source);
        if (value != null) {
          return value;
        }
      }

      return null;
    }

    @Override
    public Extractor<S, V> optimize() {
      // Every element is optimized into a new immutable list in the same order, which is passed as
      // the single ImmutableList constructor argument.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedFirstSuccessfulExtractor.class,
          () -> Arrays.asList(extractors),
          () -> Arrays.asList(ImmutableList.class),
          () -> Arrays.asList(extractors.stream().map(Extractor::optimize).collect(ImmutableCollectors.toImmutableList()))
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.FirstSuccessfulExtractor<?, ?>)) return false;
      final FirstSuccessfulExtractor<?, ?> fse = (Extractor.FirstSuccessfulExtractor<?, ?>) o;
      // List equality is order-sensitive, so the same alternatives tried in a different order form
      // an unequal extractor.
      return Objects.equals(extractors, fse.extractors);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractors);
    }

    @Override
    public final String toString() {
      return "FirstSuccessfulExtractor[," + "extractors=" + extractors + "]";
    }
  }

  /**
   * Terminal form of FirstSuccessfulExtractor.
   */
  private static class OptimizedFirstSuccessfulExtractor<S, V> extends FirstSuccessfulExtractor<S, V> {
    public OptimizedFirstSuccessfulExtractor(ImmutableList<? extends Extractor<? super S, ? extends V>> extractors) {
      super(extractors);
    }
    @Override
    public V extract(S source) {
      for (Extractor<? super S, ? extends V> extractor : extractors) {
        final V value = extractor.extract(source);
        if (value != null) {
          return value;
        }
      }

      return null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Two-way branch on a predicate; only the chosen branch is evaluated.
   */
  private static class IfThenElseExtractor<S, V> extends Extractor<S, V> {
    protected final Extractor<? super S, Boolean> predicate;
    protected final Extractor<? super S, ? extends V> extractor1;
    protected final Extractor<? super S, ? extends V> extractor2;

    public IfThenElseExtractor(Extractor<? super S, Boolean> predicate, Extractor<? super S, ? extends V> extractor1, Extractor<? super S, ? extends V> extractor2) {
      ValidationUtils.checkNull(predicate);
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.predicate = predicate;
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {

      Boolean predicateResult = predicate.extract(source);

      // TRUE chooses extractor1, while FALSE and null both choose extractor2.
      final Extractor<? super S, ? extends V> extractor = predicateResult != null && predicateResult ? extractor1 : extractor2;

      return extractor.extract(source);
    }

    @Override
    public Extractor<S, V> optimize() {
      // All three children are optimized and passed in constructor order: predicate, then-branch,
      // else-branch.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedIfThenElseExtractor.class,
          () -> Arrays.asList(predicate, extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(predicate.optimize(), extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Swapping the branches yields an unequal extractor, since equality compares each position.
      if (!(o instanceof Extractor.IfThenElseExtractor<?, ?>)) return false;
      final IfThenElseExtractor<?, ?> itee = (Extractor.IfThenElseExtractor<?, ?>) o;
      return Objects.equals(predicate, itee.predicate)
        && Objects.equals(extractor1, itee.extractor1)
        && Objects.equals(extractor2, itee.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(predicate, extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "IfThenElseExtractor[predicate=" + predicate + ",extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of IfThenElseExtractor.
   */
  private static class OptimizedIfThenElseExtractor<S, V> extends IfThenElseExtractor<S, V> {

    public OptimizedIfThenElseExtractor(Extractor<? super S, Boolean> predicate, Extractor<? super S, ? extends V> extractor1, Extractor<? super S, ? extends V> extractor2) {
      super(predicate, extractor1, extractor2);
    }

    @Override
    public V extract(S source) {

      Boolean predicateResult = predicate.extract(source);

      final Extractor<? super S, ? extends V> extractor = predicateResult != null && predicateResult ? extractor1 : extractor2;

      return extractor.extract(source);
    }

    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Multi-way branch indexed by a number that the selector extracts from the source.
   */
  private static class SwitchOnExtractor<S, V> extends Extractor<S, V> {

    protected final Extractor<? super S, ? extends Number> caseSelector;
    protected final ImmutableList<? extends Extractor<? super S, ? extends V>> cases;

    public SwitchOnExtractor(Extractor<? super S, ? extends Number> caseSelector, ImmutableList<? extends Extractor<? super S, ? extends V>> cases) {
      ValidationUtils.checkNull(caseSelector);
      ValidationUtils.checkNull(cases);
      this.caseSelector = caseSelector;
      this.cases = cases;
    }

    @Override
    public V extract(S source) {

      // A null selection gives null without touching any case.
      final Number selection = caseSelector.extract(source);
      if (selection == null) {
        return null;
      }

      // intValue truncates toward zero for a Double, so 1.9 selects index 1 and -0.5 selects index
      // 0. Out-of-range values, such as -1 or cases.size(), yield null instead of throwing.
      final int index = selection.intValue();
      return index >= 0 && index < cases.size() ? cases.get(index).extract(source) : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      // The selector and every case are optimized, and case order is kept because positions are
      // the switch keys.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedSwitchOnExtractor.class,
          () -> Arrays.asList(caseSelector, cases),
          () -> Arrays.asList(Extractor.class, ImmutableList.class),
          () -> Arrays.asList(caseSelector.optimize(), cases.stream().map(Extractor::optimize).collect(ImmutableCollectors.toImmutableList()))
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.SwitchOnExtractor<?, ?>)) return false;
      // Equality covers the selector and the ordered case list, so reordering cases changes which
      // source reaches which case.
      final SwitchOnExtractor<?, ?> soe = (Extractor.SwitchOnExtractor<?, ?>) o;
      return Objects.equals(caseSelector, soe.caseSelector)
        && Objects.equals(cases, soe.cases);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(caseSelector, cases);
    }

    @Override
    public final String toString() {
      return "SwitchOnExtractor[caseSelector=" + caseSelector + ",cases=" + cases + "]";
    }
  }

  /**
   * Terminal form of SwitchOnExtractor.
   */
  private static class OptimizedSwitchOnExtractor<S, V> extends SwitchOnExtractor<S, V> {

    public OptimizedSwitchOnExtractor(Extractor<? super S, ? extends Number> caseSelector, ImmutableList<? extends Extractor<? super S, ? extends V>> cases) {
      super(caseSelector, cases);
    }

    @Override
    public V extract(S source) {

      final Number selection = caseSelector.extract(source);
      if (selection == null) {
        return null;
      }

      final int index = selection.intValue();
      return index >= 0 && index < cases.size() ? cases.get(index).extract(source) : null;
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

  /**
   * Pair builder that needs both members present.
   */
  private static class PairExtractor<S, V, W> extends Extractor<S, ImmutablePair<V,W>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;

    public PairExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public ImmutablePair<V, W> extract(S source) {
      // The second extractor runs only when the first answers non-null, and a null second answer
      // also discards the first value.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          return new ImmutablePair<>(value1, value2);
        }
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      // Optimized children are passed in member order, so the pair keeps its layout after
      // optimization.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPairExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.PairExtractor<?, ?, ?>)) return false;
      final PairExtractor<?, ?, ?> pe = (Extractor.PairExtractor<?, ?, ?>) o;
      return Objects.equals(extractor1, pe.extractor1)
        && Objects.equals(extractor2, pe.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "PairExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of PairExtractor.
   */
  private static class OptimizedPairExtractor<S, V, W> extends PairExtractor<S, V, W> {
    public OptimizedPairExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      super(extractor1, extractor2);
    }
    @Override
    public ImmutablePair<V, W> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          return new ImmutablePair<>(value1, value2);
        }
      }

      return null;
    }
    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      return this;
    }
  }

  /**
   * Pair builder that never returns null itself.
   */
  private static class PairOOExtractor<S, V, W> extends Extractor<S, ImmutablePair<V,W>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;

    public PairOOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public ImmutablePair<V, W> extract(S source) {
      // Both extractors run on every call, first then second, and any nulls are stored in the pair
      // as they are.
      return new ImmutablePair<>(extractor1.extract(source), extractor2.extract(source));
    }

    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      // Same supplier layout as PairExtractor, targeting OptimizedPairOOExtractor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPairOOExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.PairOOExtractor<?, ?, ?>)) return false;
      final PairOOExtractor<?, ?, ?> pooe = (Extractor.PairOOExtractor<?, ?, ?>) o;
      return Objects.equals(extractor1, pooe.extractor1)
        && Objects.equals(extractor2, pooe.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "PairOOExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of PairOOExtractor.
   */
  private static class OptimizedPairOOExtractor<S, V, W> extends PairOOExtractor<S, V, W> {
    public OptimizedPairOOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      super(extractor1, extractor2);
    }
    @Override
    public ImmutablePair<V, W> extract(S source) {
      return new ImmutablePair<>(extractor1.extract(source), extractor2.extract(source));
    }
    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      return this;
    }
  }

  /**
   * Pair builder that needs only the first member.
   */
  private static class PairROExtractor<S, V, W> extends Extractor<S, ImmutablePair<V,W>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;

    public PairROExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public ImmutablePair<V, W> extract(S source) {
      // A null first answer returns null without calling the second; otherwise the second answer
      // is stored as is, null or not.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        return new ImmutablePair<>(value1, value2);
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPairROExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // PairExtractor, PairOOExtractor and this class each check only their own type, so pairs
      // over the same children with different null rules never compare equal.
      if (!(o instanceof Extractor.PairROExtractor<?, ?, ?>)) return false;
      final PairROExtractor<?, ?, ?> proe = (Extractor.PairROExtractor<?, ?, ?>) o;
      return Objects.equals(extractor1, proe.extractor1)
        && Objects.equals(extractor2, proe.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "PairROExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of PairROExtractor.
   */
  private static class OptimizedPairROExtractor<S, V, W> extends PairROExtractor<S, V, W> {
    public OptimizedPairROExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2) {
      super(extractor1, extractor2);
    }
    @Override
    public ImmutablePair<V, W> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        return new ImmutablePair<>(value1, value2);
      }

      return null;
    }
    @Override
    public Extractor<S, ImmutablePair<V, W>> optimize() {
      return this;
    }
  }

  /**
   * Triple builder that requires all three members.
   */
  private static class TripleExtractor<S, V, W, X> extends Extractor<S, ImmutableTriple<V, W, X>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;
    protected final Extractor<S, X> extractor3;

    public TripleExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      ValidationUtils.checkNull(extractor3);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
      this.extractor3 = extractor3;
    }

    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      // Each extractor runs only if every earlier one answered non-null; with answers 1, null, 3,
      // the third extractor is never called and the result is null.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          if (value3 != null) {
            return new ImmutableTriple<>(value1, value2, value3);
          }
        }
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      // The three optimized children are passed in member order to the three-argument constructor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedTripleExtractor.class,
          () -> Arrays.asList(extractor1, extractor2, extractor3),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.TripleExtractor<?, ?, ?, ?>)) return false;
      final TripleExtractor<?, ?, ?, ?> te = (Extractor.TripleExtractor<?, ?, ?, ?>) o;
      return Objects.equals(extractor1, te.extractor1)
        && Objects.equals(extractor2, te.extractor2)
        && Objects.equals(extractor3, te.extractor3);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
      return "TripleExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + "]";
    }
  }

  /**
   * Terminal form of TripleExtractor.
   */
  private static class OptimizedTripleExtractor<S, V, W, X> extends TripleExtractor<S, V, W, X> {
    public OptimizedTripleExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      super(extractor1, extractor2, extractor3);
    }
    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          if (value3 != null) {
            return new ImmutableTriple<>(value1, value2, value3);
          }
        }
      }

      return null;
    }
    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      return this;
    }
  }

  /**
   * Triple builder that always returns a triple.
   */
  private static class TripleOOOExtractor<S, V, W, X> extends Extractor<S, ImmutableTriple<V, W, X>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;
    protected final Extractor<S, X> extractor3;

    public TripleOOOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      ValidationUtils.checkNull(extractor3);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
      this.extractor3 = extractor3;
    }

    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      // All three extractors run in order on every call, and any nulls are kept inside the triple.
      final V value1 = extractor1.extract(source);
      final W value2 = extractor2.extract(source);
      final X value3 = extractor3.extract(source);
      return new ImmutableTriple<>(value1, value2, value3);
    }

    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      // Same supplier layout as TripleExtractor, targeting the always-build variant.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedTripleOOOExtractor.class,
          () -> Arrays.asList(extractor1, extractor2, extractor3),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.TripleOOOExtractor<?, ?, ?, ?>)) return false;
      final TripleOOOExtractor<?, ?, ?, ?> toooe = (Extractor.TripleOOOExtractor<?, ?, ?, ?>) o;
      return Objects.equals(extractor1, toooe.extractor1)
              && Objects.equals(extractor2, toooe.extractor2)
              && Objects.equals(extractor3, toooe.extractor3);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
      return "TripleOOOExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + "]";
    }
  }

  /**
   * Terminal form of TripleOOOExtractor.
   */
  private static class OptimizedTripleOOOExtractor<S, V, W, X> extends TripleOOOExtractor<S, V, W, X> {
    public OptimizedTripleOOOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      super(extractor1, extractor2, extractor3);
    }
    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      final V value1 = extractor1.extract(source);
      final W value2 = extractor2.extract(source);
      final X value3 = extractor3.extract(source);
      return new ImmutableTriple<>(value1, value2, value3);
    }
    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      return this;
    }
  }

  /**
   * Triple builder that requires the first two members.
   */
  private static class TripleRROExtractor<S, V, W, X> extends Extractor<S, ImmutableTriple<V, W, X>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;
    protected final Extractor<S, X> extractor3;

    public TripleRROExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      ValidationUtils.checkNull(extractor3);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
      this.extractor3 = extractor3;
    }

    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      // The first two answers must be non-null; the third is fetched only after that and stored
      // even when null, so answers 1, 2, null give a triple holding that null.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          return new ImmutableTriple<>(value1, value2, value3);
        }
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      // Optimized children keep their member positions, which decide which answers must be
      // present.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedTripleRROExtractor.class,
          () -> Arrays.asList(extractor1, extractor2, extractor3),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.TripleRROExtractor<?, ?, ?, ?>)) return false;
      final TripleRROExtractor<?, ?, ?, ?> trroe = (Extractor.TripleRROExtractor<?, ?, ?, ?>) o;
      return Objects.equals(extractor1, trroe.extractor1)
              && Objects.equals(extractor2, trroe.extractor2)
              && Objects.equals(extractor3, trroe.extractor3);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
      return "TripleRROExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + "]";
    }
  }

  /**
   * Terminal form of TripleRROExtractor.
   */
  private static class OptimizedTripleRROExtractor<S, V, W, X> extends TripleRROExtractor<S, V, W, X> {
    public OptimizedTripleRROExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      super(extractor1, extractor2, extractor3);
    }
    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          return new ImmutableTriple<>(value1, value2, value3);
        }
      }

      return null;
    }
    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      return this;
    }
  }

  /**
   * Triple builder that requires only the first member.
   */
  private static class TripleROOExtractor<S, V, W, X> extends Extractor<S, ImmutableTriple<V, W, X>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;
    protected final Extractor<S, X> extractor3;

    public TripleROOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      ValidationUtils.checkNull(extractor3);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
      this.extractor3 = extractor3;
    }

    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      // After a non-null first answer, the second and third extractors both run and their answers
      // are stored even when null.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        final X value3 = extractor3.extract(source);
        return new ImmutableTriple<>(value1, value2, value3);
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      // Same supplier layout as the other triple builders, targeting OptimizedTripleROOExtractor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedTripleROOExtractor.class,
          () -> Arrays.asList(extractor1, extractor2, extractor3),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.TripleROOExtractor<?, ?, ?, ?>)) return false;
      final TripleROOExtractor<?, ?, ?, ?> trooe = (Extractor.TripleROOExtractor<?, ?, ?, ?>) o;
      return Objects.equals(extractor1, trooe.extractor1)
              && Objects.equals(extractor2, trooe.extractor2)
              && Objects.equals(extractor3, trooe.extractor3);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
      return "TripleROOExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + "]";
    }
  }

  /**
   * Terminal form of TripleROOExtractor.
   */
  private static class OptimizedTripleROOExtractor<S, V, W, X> extends TripleROOExtractor<S, V, W, X> {
    public OptimizedTripleROOExtractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3) {
      super(extractor1, extractor2, extractor3);
    }
    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        final X value3 = extractor3.extract(source);
        return new ImmutableTriple<>(value1, value2, value3);
      }

      return null;
    }
    @Override
    public Extractor<S, ImmutableTriple<V, W, X>> optimize() {
      return this;
    }
  }

  /**
   * Four-member tuple builder that requires every member.
   */
  private static class Tuple4Extractor<S, V, W, X, Y> extends Extractor<S, ImmutableTuple4<V, W, X, Y>> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, W> extractor2;
    protected final Extractor<S, X> extractor3;
    protected final Extractor<S, Y> extractor4;

    public Tuple4Extractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3, Extractor<S, Y> extractor4) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      ValidationUtils.checkNull(extractor3);
      ValidationUtils.checkNull(extractor4);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
      this.extractor3 = extractor3;
      this.extractor4 = extractor4;
    }

    @Override
    public ImmutableTuple4<V, W, X, Y> extract(S source) {
      // The answers are checked in order, and the first null stops evaluation, so the later
      // extractors are skipped and the result is null.
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          if (value3 != null) {
            final Y value4 = extractor4.extract(source);
            if (value4 != null) {
              return new ImmutableTuple4<>(value1, value2, value3, value4);
            }
          }
        }
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutableTuple4<V, W, X, Y>> optimize() {
      // All four children are optimized and passed in member order to the four-argument
      // constructor.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedTuple4Extractor.class,
          () -> Arrays.asList(extractor1, extractor2, extractor3, extractor4),
          () -> Arrays.asList(Extractor.class, Extractor.class, Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize(), extractor4.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Extractor.Tuple4Extractor<?, ?, ?, ?, ?>)) return false;
      final Tuple4Extractor<?, ?, ?, ?, ?> t4e = (Extractor.Tuple4Extractor<?, ?, ?, ?, ?>) o;
      return Objects.equals(extractor1, t4e.extractor1)
        && Objects.equals(extractor2, t4e.extractor2)
        && Objects.equals(extractor3, t4e.extractor3)
        && Objects.equals(extractor4, t4e.extractor4);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2, extractor3, extractor4);
    }

    @Override
    public final String toString() {
      return "Tuple4Extractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + ",extractor4=" + extractor4 + "]";
    }
  }

  /**
   * Terminal form of Tuple4Extractor.
   */
  private static class OptimizedTuple4Extractor<S, V, W, X, Y> extends Tuple4Extractor<S, V, W, X, Y> {

    public OptimizedTuple4Extractor(Extractor<S, V> extractor1, Extractor<S, W> extractor2, Extractor<S, X> extractor3, Extractor<S, Y> extractor4) {
      super(extractor1, extractor2, extractor3, extractor4);
    }

    @Override
    public ImmutableTuple4<V, W, X, Y> extract(S source) {
      final V value1 = extractor1.extract(source);
      if (value1 != null) {
        final W value2 = extractor2.extract(source);
        if (value2 != null) {
          final X value3 = extractor3.extract(source);
          if (value3 != null) {
            final Y value4 = extractor4.extract(source);
            if (value4 != null) {
              return new ImmutableTuple4<>(value1, value2, value3, value4);
            }
          }
        }
      }

      return null;
    }

    @Override
    public Extractor<S, ImmutableTuple4<V, W, X, Y>> optimize() {
      return this;
    }
  }

  /**
   * Picks the larger of two answers for the same source.
   */
  private static class PairMaxExtractor<S, V extends Comparable<V>> extends Extractor<S, V> {
    protected final Extractor<S, V> extractor1;
    protected final Extractor<S, V> extractor2;

    public PairMaxExtractor(Extractor<S, V> extractor1, Extractor<S, V> extractor2) {
      ValidationUtils.checkNull(extractor1);
      ValidationUtils.checkNull(extractor2);
      this.extractor1 = extractor1;
      this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
      // Both extractors run on every call, even when the first answers null, and the two answers
      // go to CollectionUtils.maxNullable to choose the result.
      final V value1 = extractor1.extract(source);
      final V value2 = extractor2.extract(source);
      return CollectionUtils.maxNullable(value1, value2);
    }

    @Override
    public Extractor<S, V> optimize() {
      // Both children are optimized and passed in constructor order.
      return ExtractorClassUtils.getOptimizedCopy(
          this,
          OptimizedPairMaxExtractor.class,
          () -> Arrays.asList(extractor1, extractor2),
          () -> Arrays.asList(Extractor.class, Extractor.class),
          () -> Arrays.asList(extractor1.optimize(), extractor2.optimize())
      );
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Equality checks the two children position by position, so max(a, b) does not equal max(b,
      // a).
      if (!(o instanceof PairMaxExtractor<?, ?>)) return false;
      final PairMaxExtractor<?, ?> pme = (PairMaxExtractor<?, ?>) o;
      return Objects.equals(extractor1, pme.extractor1)
              && Objects.equals(extractor2, pme.extractor2);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
      return "PairMaxExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
  }

  /**
   * Terminal form of PairMaxExtractor; it returns itself from optimize.
   */
  private static class OptimizedPairMaxExtractor<S, V extends Comparable<V>> extends PairMaxExtractor<S, V> {
    public OptimizedPairMaxExtractor(Extractor<S, V> extractor1, Extractor<S, V> extractor2) {
      super(extractor1, extractor2);
    }
    @Override
    public V extract(S source) {
      final V value1 = extractor1.extract(source);
      final V value2 = extractor2.extract(source);
      return CollectionUtils.maxNullable(value1, value2);
    }
    @Override
    public Extractor<S, V> optimize() {
      return this;
    }
  }

}
