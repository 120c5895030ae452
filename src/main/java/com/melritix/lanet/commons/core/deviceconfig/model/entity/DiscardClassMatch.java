/*
 * Match statement of type DISCARD_CLASS that pairs the inherited match flag with a list of integer
 * values passed through CollectionUtils.toImmutableList. The list is built either from a given
 * list or from a string that EntityUtils.parseStringToList turns into one. Both setters keep the
 * match flag. They return the receiver when the new values equal the current list and a fresh
 * instance otherwise. EntityUtils.listToString gives the string form back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DiscardClassMatch extends MatchStatement {

    private final List<Integer> discardClassValues;

    public DiscardClassMatch(boolean match) {
        super(Type.DISCARD_CLASS, match);

        // The no-values constructor starts from an empty list rather than null, so equals and the
        // setters can call methods on the list without a null check.
        discardClassValues = CollectionUtils.toImmutableList(new ArrayList<>());
    }

    public DiscardClassMatch(boolean match, List<Integer> discardClassValues) {
        super(Type.DISCARD_CLASS, match);

        ValidationUtils.checkNull(discardClassValues);

        this.discardClassValues = CollectionUtils.toImmutableList(discardClassValues);
    }

    public DiscardClassMatch(boolean match, String discardClassValues) {
        super(Type.DISCARD_CLASS, match);

        ValidationUtils.checkNull(discardClassValues);

        final List<Integer> newValues = EntityUtils.parseStringToList(discardClassValues);
        this.discardClassValues = CollectionUtils.toImmutableList(newValues);
    }

    public DiscardClassMatch setDiscardClassValues(List<Integer> discardClassValues) {

        ValidationUtils.checkNull(discardClassValues);

        // List equality compares elements in order, so comparing [1, 2] with [2, 1] gives
        // not-equal and yields a new instance.
        if (this.discardClassValues.equals(discardClassValues)) {
            return this;
        }

        return new DiscardClassMatch(match, discardClassValues);
    }

    public DiscardClassMatch setDiscardClassValues(String discardClassValues) {

        ValidationUtils.checkNull(discardClassValues);

        final List<Integer> newValues = EntityUtils.parseStringToList(discardClassValues);

        // The string is parsed before the comparison, so two different strings that parse to the
        // same list both return this.
        if (this.discardClassValues.equals(newValues)) {
            return this;
        }

        return new DiscardClassMatch(match, newValues);
    }

    public List<Integer> getDisardClassValues() {
        return discardClassValues;
    }

    public String getDiscardClassValuesAsString() {
        return EntityUtils.listToString(discardClassValues);
    }

    @Override
    public String toString() {
        return "DiscardClassMatch[match=" + match +
                ", discardClassValues=" + discardClassValues + "]";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DiscardClassMatch)) {
            return false;
        }

        final DiscardClassMatch other = (DiscardClassMatch)object;
        // Uses the same two values as hashCode, the match flag and the list, so equal matches
        // always hash alike.
        return ((match == other.match) && discardClassValues.equals(other.discardClassValues));
    }

    @Override
    public int hashCode() {
        return Objects.hash(match, discardClassValues);
    }
}
