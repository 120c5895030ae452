/*
 * Abstract base for serializable extractors that map a source to a value, and a factory for
 * composing them into trees of small nodes: function wrappers, chaining, fallbacks, filters,
 * branching, tuples and max. Each static factory checks its arguments for null and returns a new
 * node, and most instance methods forward to the matching static one with this as the first
 * extractor. Subclasses must supply extract, equals and hashCode. optimize returns the node
 * unchanged unless a subclass overrides it. Lambda-backed nodes carry an identity key built from a
 * FunctionIdentities tag and any captured value, which gives the node a comparable key besides the
 * lambda itself.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.ImmutableTuple4;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The annotation declares the contract; the subclasses shown keep it by holding only final fields
 * that are set in the constructor.
 */
@Immutable
public abstract class PortableExtractor<S, V> extends Extractor<S, V> implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public abstract V extract(S source);

	/**
	 * Leaf nodes keep this default; composite nodes such as the pair extractors override it to
	 * rebuild themselves from optimized children.
	 */
	@Override
	public PortableExtractor<S, V> optimize() {
		return this;
	}

	/**
	 * Equality and hash code are abstract so that every node has to define them; composite nodes
	 * compare their children with Objects.equals.
	 */
	@Override
	public abstract boolean equals(Object o);

	@Override
	public abstract int hashCode();

	/*********************/
	/** FACTORY METHODS **/
	/*********************/

	public static <S, V> PortableExtractor<S, V> forFunction(SerializableFunction<S, V> function, Object proxyIdentity) {
		ValidationUtils.checkNull(function);
		ValidationUtils.checkNull(proxyIdentity);
		// proxyIdentity is passed to the node together with the lambda because lambdas do not
		// override equals.
		return new FunctionExtractor<>(function, proxyIdentity);
	}

	public static <S, V> PortableExtractor<S, V> extractOrNull(SerializableFunction<S, V> function, Object proxyIdentity) {
		ValidationUtils.checkNull(function);
		ValidationUtils.checkNull(proxyIdentity);
		return new ExtractOrNullExtractor<>(function, proxyIdentity);
	}

	public static <S> PortableExtractor<S, S> identity() {
		// Every call uses the bare IDENTITY tag as its key, so all identity() extractors share one
		// identity object.
		return forFunction(s -> s, FunctionIdentities.IDENTITY);
	}

	/************************************/
	/** THREADING DELEGATE EXTRACTORS **/
	/************************************/

	public <V2> PortableExtractor<S, V2> andThen(PortableExtractor<? super V, V2> nextExtractor) {
		ValidationUtils.checkNull(nextExtractor);
		// The instance form adds only the null check on nextExtractor; the static overload builds
		// the node.
		return andThen(this, nextExtractor);
	}

	public static <S, S2, V> PortableExtractor<S, V> andThen(PortableExtractor<S, ? extends S2> extractor1,
															 PortableExtractor<S2, V> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new AndThenExtractor<>(extractor1, extractor2);
	}

	public <V2> PortableExtractor<S, V2> compose(PortableExtractor<? super V, V2> nextExtractor) {
		ValidationUtils.checkNull(nextExtractor);
		return compose(this, nextExtractor);
	}

	public static <S, S2, V> PortableExtractor<S, V> compose(PortableExtractor<S, ? extends S2> extractor1,
															 PortableExtractor<S2, V> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new ComposeExtractor<>(extractor1, extractor2);
	}

	public PortableExtractor<S, V> orElse(PortableExtractor<? super S, ? extends V> extractor) {
		ValidationUtils.checkNull(extractor);
		// orElse is the fluent name for withFallback with this as the primary extractor.
		return withFallback(this, extractor);
	}

	public static <S, V> PortableExtractor<S, V> withFallback(PortableExtractor<S, V> extractor1,
															  PortableExtractor<? super S, ? extends V> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new WithFallbackExtractor<>(extractor1, extractor2);
	}

	@Override
	public <V2> PortableExtractor<S, V2> andThenValue(V2 value) {
		// There is no null check here, so a null value is accepted.
		return new AndThenValueExtractor<>(this, value);
	}

	@Override
	public PortableExtractor<S, V> orElseValue(V value) {
		return new OrElseValueExtractor<>(this, value);
	}

	public static <S> PortableExtractor<S, Boolean> isEqual(Object value) {
		// The key is the list [IS_EQUAL, value], so two calls with equal values get equal keys.
		// Objects.equals treats two nulls as equal, so isEqual(null) yields true for a null source
		// and false for anything else.
		return forFunction(s -> Objects.equals(s, value), Arrays.asList(FunctionIdentities.IS_EQUAL, value));
	}

	public static <S> PortableExtractor<S, Boolean> isNotEqual(Object value) {
		return forFunction(s -> !Objects.equals(s, value), Arrays.asList(FunctionIdentities.IS_NOT_EQUAL, value));
	}

	public static <S> PortableExtractor<S, Boolean> negate(PortableExtractor<S, Boolean> extractor) {
		ValidationUtils.checkNull(extractor);
		return new NegateExtractor<>(extractor);
	}

	public static <S> PortableExtractor<S, Boolean> isNull() {
		// isNull and isNotNull reuse the equality predicates with a null value, so their keys are
		// [IS_EQUAL, null] and [IS_NOT_EQUAL, null].
		return isEqual(null);
	}

	public static <S> PortableExtractor<S, Boolean> isNotNull() {
		return isNotEqual(null);
	}

	public PortableExtractor<S, V> prefilterAccept(PortableExtractor<? super S, Boolean> predicate) {
		ValidationUtils.checkNull(predicate);
		return prefilterAccept(this, predicate);
	}

	public PortableExtractor<S, V> prefilterAccept(PortableExtractor<? super S, ? extends V> extractor,
												  PortableExtractor<? super S, Boolean> predicate) {
		ValidationUtils.checkNull(extractor);
		ValidationUtils.checkNull(predicate);
		// The two-argument form builds from the arguments it is given and does not read this.
		return new PrefilterAcceptExtractor<>(extractor, predicate);
	}

	public PortableExtractor<S, V> prefilterReject(PortableExtractor<? super S, Boolean> predicate) {
		ValidationUtils.checkNull(predicate);
		return prefilterReject(this, predicate);
	}

	public static <S, V> PortableExtractor<S, V> prefilterReject(PortableExtractor<? super S, ? extends V> extractor,
												   PortableExtractor<? super S, Boolean> predicate) {
		ValidationUtils.checkNull(extractor);
		ValidationUtils.checkNull(predicate);
		return new PrefilterRejectExtractor<>(extractor, predicate);
	}

	public PortableExtractor<S, V> filterAccept(PortableExtractor<? super V, Boolean> predicate) {
		// The null checks are done in the static overload.
		return filterAccept(this, predicate);
	}

	public static <S, V> PortableExtractor<S, V> filterAccept(PortableExtractor<S, V> extractor,
												 PortableExtractor<? super V, Boolean> predicate) {
		ValidationUtils.checkNull(extractor);
		ValidationUtils.checkNull(predicate);
		return new FilterAcceptExtractor<>(extractor, predicate);
	}

	public PortableExtractor<S, V> filterReject(PortableExtractor<? super V, Boolean> predicate) {
		return filterReject(this, predicate);
	}

	public static <S, V> PortableExtractor<S, V> filterReject(PortableExtractor<S, V> extractor,
												 PortableExtractor<? super V, Boolean> predicate) {
		ValidationUtils.checkNull(extractor);
		ValidationUtils.checkNull(predicate);
		return new FilterRejectExtractor<>(extractor, predicate);
	}

	@Override
	public PortableExtractor<S, V> filterAcceptValue(V value) {
		// The predicate compares each extracted value with value using Objects.equals; with a null
		// value it matches only null results.
		return filterAccept(isEqual(value));
	}

	@Override
	public PortableExtractor<S, V> filterRejectValue(V value) {
		return filterReject(isEqual(value));
	}

	public static <S, V> PortableExtractor<S, V> extractNull() {
		// extractNull is extractValue(null), so its key is [EXTRACT_VALUE, null].
		return extractValue(null);
	}

	public static <S, V> PortableExtractor<S, V> extractValue(V value) {
		// The source is ignored and the captured value is returned on every call.
		return forFunction(s -> value, Arrays.asList(FunctionIdentities.EXTRACT_VALUE, value));
	}

	/*****************/
	/** CONTROL FLOW */
	/*****************/

	public static <S, C extends Collection<S>> PortableExtractor<C, S> findFirst(PortableExtractor<S, Boolean> predicate) {
		ValidationUtils.checkNull(predicate);
		return new FindFirstExtractor<>(predicate);
	}

	@SafeVarargs
	public static <S, V> PortableExtractor<S, V> firstSuccessful(PortableExtractor<? super S, ? extends V>... extractors) {
		// The varargs array is copied into an immutable list, so later changes to the caller's
		// array do not reach the node.
		return PortableExtractor.<S, V>firstSuccessful2(CollectionUtils.toImmutableList(extractors));
	}

	public static <S, V> PortableExtractor<S, V> firstSuccessful2(List<? extends PortableExtractor<? super S, ? extends V>> extractors) {
		ValidationUtils.checkNull(extractors);
		// Empty input gives a constant-null extractor. One element is returned as it is, with no
		// wrapper node. Two or more are wrapped around an immutable copy, so an input of [a, b]
		// builds a FirstSuccessfulExtractor over a copy of [a, b].
		if(extractors.isEmpty()) {
			return extractNull();
		}
		else if(extractors.size() == 1) {
			// This is an unchecked cast from the wildcard element type; it is only read as
			// PortableExtractor<S, V>.
			return (PortableExtractor<S, V>) extractors.get(0);
		}
		else {
			return new FirstSuccessfulExtractor<>(CollectionUtils.toImmutableList(extractors));
		}
	}

	public static <S, V> PortableExtractor<S, V> ifThen(PortableExtractor<? super S, Boolean> predicate, PortableExtractor<? super S, ? extends V> extractor) {
		ValidationUtils.checkNull(predicate);
		ValidationUtils.checkNull(extractor);
		// ifThen(p, e) builds the same node type as prefilterAccept(e, p), with the arguments in
		// the other order.
		return new PrefilterAcceptExtractor<>(extractor, predicate);
	}

	public static <S, V> PortableExtractor<S, V> ifThenElse(PortableExtractor<? super S, Boolean> predicate, PortableExtractor<? super S, ? extends V> extractor1, PortableExtractor<? super S, ? extends V> extractor2) {
		ValidationUtils.checkNull(predicate);
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new IfThenElseExtractor<>(predicate, extractor1, extractor2);
	}

	@SafeVarargs
	public static <S, V> PortableExtractor<S, V> switchOn(PortableExtractor<? super S, ? extends Number> caseSelector, PortableExtractor<? super S, ? extends V>... cases) {
		return switchOn(caseSelector, CollectionUtils.toImmutableList(cases));
	}

	public static <S, V> PortableExtractor<S, V> switchOn(PortableExtractor<? super S, ? extends Number> caseSelector, List<? extends PortableExtractor<? super S, ? extends V>> cases) {
		ValidationUtils.checkNull(caseSelector);
		ValidationUtils.checkNull(cases);
		// With no cases the selector is dropped and a constant-null extractor is returned.
		// Otherwise the cases are copied into an immutable list.
		if(cases.isEmpty()) {
			return extractNull();
		}
		else {
			return new SwitchOnExtractor<>(caseSelector, CollectionUtils.toImmutableList(cases));
		}
	}

	/**********************/
	/** LANG EXTRACTORS **/
	/**********************/

	@SuppressWarnings("unchecked")
	public static <S, V2, V extends V2> PortableExtractor<S, V2> widenExtractedType(PortableExtractor<S, V> extractor, Class<V2> widenedType) {
		// This is a cast only, and widenedType is used only to fix V2 for type inference. The cast
		// holds because V extends V2 and the extractor only produces values.
		return (PortableExtractor<S, V2>) extractor;
	}

	/***************/
	/** COMMONS **/
	/***************/

	public static <S, V, W> PortableExtractor<S, ImmutablePair<V, W>> pair(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		// pair, pairOO and pairRO each build a different node class. pairOO always pairs both
		// results, and pairRO returns null when the first result is null.
		return new PairExtractor<>(extractor1, extractor2);
	}

	public static <S, V, W> PortableExtractor<S, ImmutablePair<V, W>> pairOO(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new PairOOExtractor<>(extractor1, extractor2);
	}

	public static <S, V, W> PortableExtractor<S, ImmutablePair<V, W>> pairRO(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		return new PairROExtractor<>(extractor1, extractor2);
	}

	/**
	 * Each triple variant checks all three extractors and then selects its own node class.
	 */
	public static <S, V, W, X> PortableExtractor<S, ImmutableTriple<V, W, X>> triple(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		ValidationUtils.checkNull(extractor3);
		return new TripleExtractor<>(extractor1, extractor2, extractor3);
	}

	public static <S, V, W, X> PortableExtractor<S, ImmutableTriple<V, W, X>> tripleOOO(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		ValidationUtils.checkNull(extractor3);
		return new TripleOOOExtractor<>(extractor1, extractor2, extractor3);
	}

	public static <S, V, W, X> PortableExtractor<S, ImmutableTriple<V, W, X>> tripleRRO(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		ValidationUtils.checkNull(extractor3);
		return new TripleRROExtractor<>(extractor1, extractor2, extractor3);
	}

	public static <S, V, W, X> PortableExtractor<S, ImmutableTriple<V, W, X>> tripleROO(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2, PortableExtractor<S, X> extractor3) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		ValidationUtils.checkNull(extractor3);
		return new TripleROOExtractor<>(extractor1, extractor2, extractor3);
	}

	public static <S, V, W, X, Y> PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> tuple4(PortableExtractor<S, V> extractor1,
																							PortableExtractor<S, W> extractor2,
																							PortableExtractor<S, X> extractor3,
																							PortableExtractor<S, Y> extractor4) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		ValidationUtils.checkNull(extractor3);
		ValidationUtils.checkNull(extractor4);
		return new Tuple4Extractor<>(extractor1, extractor2, extractor3, extractor4);
	}

	/***********************/
	/** JAVA.LANG.* **/
	/***********************/

	public static <S, V extends Comparable<V>> PortableExtractor<S, V> max(PortableExtractor<S, V> extractor1,
																		   PortableExtractor<S, V> extractor2) {
		ValidationUtils.checkNull(extractor1);
		ValidationUtils.checkNull(extractor2);
		// V must be Comparable to itself so that the node can order the two results.
		return new PairMaxExtractor<>(extractor1, extractor2);
	}

	/***********/
	/** ENUMS **/
	/***********/

	private enum FunctionIdentities {

		/**
		 * These tags are the first element of the identity keys. They keep isEqual(x) and
		 * isNotEqual(x) apart, since both keys also hold x.
		 */
		IDENTITY,

		IS_EQUAL,
		IS_NOT_EQUAL,

		EXTRACT_VALUE,
	}
}
