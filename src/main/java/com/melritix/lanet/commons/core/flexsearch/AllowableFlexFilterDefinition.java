package com.melritix.lanet.commons.core.flexsearch;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties.FlexPropertyType;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexExpressionChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * {@code AllowableFlexFilterDefinition} defines filtering policies that valid flex search strings must respect.
 * <p>
 * This class supports the definition of restrictions on {@link FlexPropertyType}s and on info element ids used.
 * 
 * @see FlexPropertyType
 * @see InfoElementId
 * 
 */
@Immutable
public final class AllowableFlexFilterDefinition {

	/**
	 * Position of the key among the segments returned by getExpressionSegments.
	 */
	private static final int FLEX_EXPRESSION_KEY_INDEX = 0;
	/**
	 * Never null. An empty set excludes no property type, which is the builder default.
	 */
	private final Set<FlexPropertyType> allowAllExceptFlexPropertyTypes;
	/**
	 * Exactly one of these two sets is non-null; the constructor enforces this.
	 */
	private final Set<InfoElementId> allowOnlyInfoElementIds;
	private final Set<InfoElementId> allowAllExceptInfoElementIds;
	
	private AllowableFlexFilterDefinition(Builder builder) {
		ValidationUtils.checkNull(builder);
		ValidationUtils.checkNull(builder.allowAllExceptFlexPropertyTypes);
		// remember that A XOR B = A != B
		if (!(builder.allowOnlyInfoElementIds == null ^ builder.allowAllExceptInfoElementIds == null)) {
			throw new IllegalArgumentException("Cannot have both allow all except and allow only restriction on info elements");
		}
		allowAllExceptFlexPropertyTypes = builder.allowAllExceptFlexPropertyTypes;
		allowOnlyInfoElementIds = builder.allowOnlyInfoElementIds;
		allowAllExceptInfoElementIds = builder.allowAllExceptInfoElementIds;
	}

	/** 
	 * Determines whether the specified {@code infoElementId} is allowed.
	 * @param infoElementId the info element to check id
	 * @return {@code true} if {@code infoElementId} is allowed, {@code false} otherwise
	 * @throws NullPointerException if {@code infoElementId} is {@code null}
	 */
	public boolean isAllowedInfoElementId(InfoElementId infoElementId) {
		ValidationUtils.checkNull(infoElementId);
		// With allow-only, an empty set rejects every id. With allow-all-except, an empty set
		// accepts every id.
		if (allowOnlyInfoElementIds != null) {
			return allowOnlyInfoElementIds.contains(infoElementId);
		} else if (allowAllExceptInfoElementIds != null) {
			return !allowAllExceptInfoElementIds.contains(infoElementId);
		}
		// this can't be, if, say, allowOnlyInfoElementIds == null then allowAllExceptInfoElementIds != null as per values in constructor 
		return true;
	}
	
	/**
	 * Evaluates the given flex search string and returns an immutable {@link Set} of {@link InfoElementId}s that are not allowed.
	 * @param flexSearchString the flex search string whose info elements ids are evaluated
	 * @param flexFilterEvaluator the flex filter evaluator
	 * @return an immutable {@link Set} containing all {@link InfoElementId}s that are not allowed, or an empty set if all info elements are allowed
	 * @throws NullPointerException if {@code flexSearchString} or {@code flexFilterEvaluator} are {@code null}
	 */
	@SuppressWarnings("rawtypes")
	public Set<InfoElementId> findIllegalInfoElementIds(String flexSearchString, FlexFilterEvaluator flexFilterEvaluator) throws InvalidFlexExpressionException, ConversionException {
		// Errors from the evaluator propagate, and nothing is collected in that case. An id used
		// several times is reported once because the result is a set.
		ValidationUtils.checkAllNull(flexSearchString, flexFilterEvaluator);
        ImmutableSetBuilder<InfoElementId> foundIllegalInfoElementIds = new ImmutableSetBuilder<InfoElementId>();
        FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
        for(FlexFilterElementChain chain : flexFilterEntry.getFilterElementChains()) {
            for (FlexFilterElement<?> element : chain.getFlexFilterElements()) {
                InfoElementId infoElementId = element.getInfoElement().getId();
                if (!this.isAllowedInfoElementId(infoElementId)) {
                	foundIllegalInfoElementIds.add(infoElementId);
                }
            }
        }
		return foundIllegalInfoElementIds.freeze();
	}

	/**
	 * Finds which {@link FlexPropertyType}s in the given flex search string are not allowed.
	 * @param flexSearchString the flex search string to parse
	 * @return an immutable {@link Set} containing all non allowed {@link FlexPropertyType}s, otherwise an empty set
	 * @throws NullPointerException if {@code flexSearchString} is {@code null}
	 */
	public Set<FlexPropertyType> findIllegalFlexPropertyTypes(String flexSearchString) throws InvalidFlexExpressionException {
		ValidationUtils.checkNull(flexSearchString);
		ImmutableSetBuilder<FlexPropertyType> foundIllegalProperties = new ImmutableSetBuilder<FlexPropertyType>();
		// Works on the raw text rather than the evaluator, so no info element has to be resolved.
		List<FlexExpressionChain> flexExpressionChains = FlexSearchStringUtils.flattenFlexSearchString(flexSearchString);
		// Every excluded type is tested against every expression. A type used by several
		// expressions is still reported only once.
		for (FlexPropertyType allowAllExceptFlexPropertyType : allowAllExceptFlexPropertyTypes) {
			for (FlexExpressionChain flexExpressionChain : flexExpressionChains) {
				for (String expression : flexExpressionChain.getExpressions()) {
					final FlexFilterOperator flexFilterOperator = FlexFilterOperator.determineOperator(expression);
					final String flexExpressionKey;
					if (flexFilterOperator != null) {
						// Only the part before the operator is compared, so in "group=tag" the
						// value "tag" never matches the tag type.
						flexExpressionKey = FlexSearchStringUtils.getExpressionSegments(expression, flexFilterOperator)[FLEX_EXPRESSION_KEY_INDEX];
					} else {
						// an expression without operator is used as key as it is, for example "tag"
						flexExpressionKey = expression;
					}
					// the property types' syntax prefixes are compared in order to find an illegal flex property type
					if (flexExpressionKey.startsWith(allowAllExceptFlexPropertyType.getSyntax())) {
						// Matching is by prefix, so a key that only starts with a syntax, such as
						// "devices" for "device", also counts.
						foundIllegalProperties.add(allowAllExceptFlexPropertyType);
					}
				}
			}
		}
		return foundIllegalProperties.freeze();
	}
	
	public static final class Builder {

		/**
		 * Defaults: no property type is excluded and every info element is allowed.
		 */
		private Set<FlexPropertyType> allowAllExceptFlexPropertyTypes = Collections.emptySet();
		private Set<InfoElementId> allowOnlyInfoElementIds;
		private Set<InfoElementId> allowAllExceptInfoElementIds = Collections.emptySet();

		public Builder() { /* built with defaults */ }
		
		/**
		 * Both property type setters write the same field, so the last call wins.
		 */
		public Builder withAllowAllExceptFlexPropertyTypes(Collection<FlexPropertyType> allowAllExceptFlexPropertyTypes) {
			ValidationUtils.checkNull(allowAllExceptFlexPropertyTypes);
			this.allowAllExceptFlexPropertyTypes = CollectionUtils.toImmutableSet(allowAllExceptFlexPropertyTypes);
			return this;
		}
		
		public Builder withAllowOnlyFlexPropertyTypes(Collection<FlexPropertyType> allowOnlyFlexPropertyTypes) {
			ValidationUtils.checkNull(allowOnlyFlexPropertyTypes);
			// drop the types allowed to get the types we don't allow
			this.allowAllExceptFlexPropertyTypes = CollectionUtils.setDifference(FlexPropertyType.TOP_LEVEL_PROPERTY_TYPES, allowOnlyFlexPropertyTypes);
			return this;
		}
		
		public Builder withAllowOnlyInfoElementIds(InfoElementId... allowOnlyInfoElementIds) {
			return withAllowOnlyInfoElementIds(CollectionUtils.toImmutableSet(allowOnlyInfoElementIds));
		}
		
		/**
		 * Replaces any earlier info element restriction of either kind.
		 */
		public Builder withAllowOnlyInfoElementIds(Set<InfoElementId> allowedInfoElementIds) {
			ValidationUtils.checkNull(allowedInfoElementIds);
			this.allowOnlyInfoElementIds = CollectionUtils.toImmutableSet(allowedInfoElementIds);
			this.allowAllExceptInfoElementIds = null; // can't have both allow only and allow all info elements
			return this;
		}

		public Builder withIllegalInfoElementIds(InfoElementId... illegalInfoElementIds) {
			return withIllegalInfoElementIds(CollectionUtils.toImmutableSet(illegalInfoElementIds));
		}
		
		/**
		 * Specifies which info elements should be excluded.
		 * This is simply a different way of saying all info elements except.
		 * Replaces any restriction set by {@link #withAllowOnlyInfoElementIds(Set)}.
		 * 
		 * @param illegalInfoElementIds the info element ids that are not allowed
		 * @return this builder
		 */
		public Builder withIllegalInfoElementIds(Set<InfoElementId> illegalInfoElementIds) {
			ValidationUtils.checkNull(illegalInfoElementIds);
			this.allowAllExceptInfoElementIds = CollectionUtils.toImmutableSet(illegalInfoElementIds);
			this.allowOnlyInfoElementIds = null;
			return this;
		}
		
		public AllowableFlexFilterDefinition build() {
			return new AllowableFlexFilterDefinition(this);
		}
		
	}
}
