/*
 * Wraps a single serializable activity record so that any of the activity types can be stored in
 * one BSON field. The field carries a discriminator, so the concrete class is written and
 * restored. Equality, hashing and toString all delegate to the wrapped activity.
 */
package com.melritix.lanet.server.audit.pojo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

@ThreadSafe
@Immutable
@BsonDiscriminator
public final class UserActivity<T extends Serializable> {
    @BsonProperty(useDiscriminator = true)
    private final T activity;

    @BsonCreator
    public UserActivity(@BsonProperty("activity") T activity) {
        // There is no null check, so the activity may be null; equals and hashCode go through
        // Objects and cope with that.
        this.activity = activity;
    }

    public T getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return "UserActivity{" +
                "activity=" + activity +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Type arguments are erased at runtime, so two wrappers compare only by their activity,
        // whatever T was declared as.
        if (o == null || getClass() != o.getClass()) return false;
        UserActivity<?> that = (UserActivity<?>) o;
        return Objects.equals(activity, that.activity);
    }

    @Override
    public int hashCode() {
        // Objects.hash folds one value as 31 * 1 + hash, so a wrapper around a null activity
        // hashes to 31.
        return Objects.hash(activity);
    }
}
