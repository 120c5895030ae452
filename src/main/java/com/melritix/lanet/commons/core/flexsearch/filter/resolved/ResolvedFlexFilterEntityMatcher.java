/*
 * Answers whether a serial and interface pair is selected by a flex string, using a snapshot
 * resolved once when the matcher is built. The factory evaluates the string and turns the
 * resulting entities into a ResolvedEntitiesContainer. It stores that container with a
 * three-argument predicate, and entityExists applies the predicate to the stored container and the
 * given pair. Later changes to what the string resolves to are not seen by this matcher.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.function.Predicate3;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

@Immutable
public class ResolvedFlexFilterEntityMatcher implements FlexFilterEntityMatcher {

    private final String flexString;

    private final ResolvedEntitiesContainer resolvedEntitiesContainer;

    /**
     * Decides a match from the container, serial and interface name; either the caller chooses it
     * or the factory supplies the default one.
     */
    private final Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> entityMatchPredicate;

    ResolvedFlexFilterEntityMatcher(
            String flexString,
            ResolvedEntitiesContainer resolvedEntitiesContainer,
            Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> entityMatchPredicate) {

        checkAllNull(flexString, resolvedEntitiesContainer, entityMatchPredicate);

        this.flexString = flexString;
        this.resolvedEntitiesContainer = resolvedEntitiesContainer;
        this.entityMatchPredicate = entityMatchPredicate;
    }

    @Override
    public String getFlexString() {
        return flexString;
    }

    @Override
    public boolean entityExists(DeviceSerial serial, String interfaceName) {
        return entityMatchPredicate.test(resolvedEntitiesContainer, serial, interfaceName);
    }

    public static ResolvedFlexFilterEntityMatcher createMatcherForFlexString(
            FlexFilterEvaluator evaluator,
            String flexString) throws InvalidFlexExpressionException, ConversionException {

        // Uses the predicate from DefaultFlexFilterEntityMatchPredicate as the match rule.
        return createMatcherForFlexString(evaluator, flexString, DefaultFlexFilterEntityMatchPredicate.getPredicate());
    }

    public static ResolvedFlexFilterEntityMatcher createMatcherForFlexString(
            FlexFilterEvaluator evaluator,
            String flexString,
            Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> entityMatchPredicate)
            throws InvalidFlexExpressionException, ConversionException {

        checkAllNull(evaluator, flexString, entityMatchPredicate);

        // If evaluation fails with InvalidFlexExpressionException or ConversionException, the
        // exception propagates and no matcher is created.
        final FlexFilterEntry entry = evaluator.evaluateFlexSearchString(flexString);
        final ResolvedEntitiesContainer entitiesContainer = ResolvedEntitiesContainer.buildFromFlexFilterEntities(entry.getFilterEntities());

        return new ResolvedFlexFilterEntityMatcher(flexString, entitiesContainer, entityMatchPredicate);
    }
}
