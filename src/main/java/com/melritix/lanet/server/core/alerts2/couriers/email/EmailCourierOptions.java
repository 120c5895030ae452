/*
 * Immutable, serializable options for the email courier, holding the list of recipient addresses.
 * The given list is copied through ImmutableListBuilder, so later changes to the caller's list are
 * not seen. Equality, hash code and the string form all depend only on that list.
 */
package com.melritix.lanet.server.core.alerts2.couriers.email;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class EmailCourierOptions extends AlertCourierConfigOptions implements Serializable {

    private final List<String> recipientList;

    public EmailCourierOptions(List<String> recipientList) {
        super(Type.EMAIL);
        // A null list is rejected; an empty list is accepted.
        ValidationUtils.checkNull(recipientList);
        this.recipientList = new ImmutableListBuilder<>(recipientList).freeze();
    }

    public List<String> getRecipientList() {
        return recipientList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        EmailCourierOptions that = (EmailCourierOptions) o;

        return recipientList != null ? recipientList.equals(that.recipientList) : that.recipientList == null;
    }

    @Override
    public int hashCode() {
        // Derived from the same list that equals compares, so equal options give equal hash codes.
        return recipientList != null ? recipientList.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "EmailCourierOptions{" +
                "recipientList=" + recipientList +
                '}';
    }
}
