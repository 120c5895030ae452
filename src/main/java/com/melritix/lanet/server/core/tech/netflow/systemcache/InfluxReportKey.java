package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A report key is the unique set of tags and fields that refer to a grouping of {@link InfluxReportRecord}.
 *
 * Therefore, if a specific set of tags and fields is present in both records A and B, then one of
 * the following is true:
 *  - A is a historical record with an older timestamp than B
 *  - B is a historical record with an older timestamp than A
 *  - A and B are the same record
 */
@Immutable
public class InfluxReportKey {

    private final List<Pair<String, String>> tags;
    private final List<Pair<String, Object>> keyFields;

    public InfluxReportKey(
            final List<Pair<String, String>> tags,
            final List<Pair<String, Object>> keyFields) {

        ValidationUtils.checkNull(tags);
        ValidationUtils.checkNull(keyFields);

        // Equality and the hash code depend on these lists. Their contents must not change while a
        // key sits in a hash-based collection.
        this.tags = CollectionUtils.toImmutableList(tags);
        this.keyFields = CollectionUtils.toImmutableList(keyFields);
    }

    /**
     * Gets the tags that, when combined with the key fields, uniquely define a record
     */
    public List<Pair<String, String>> getTags() {
        return tags;
    }

    /**
     * Gets the key fields that, when combined with the tags, uniquely define a record
     */
    public List<Pair<String, Object>> getKeyFields() {
        return keyFields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass() check means an instance of a subclass never equals a plain
        // InfluxReportKey.
        if (o == null || getClass() != o.getClass()) return false;
        InfluxReportKey that = (InfluxReportKey) o;
        // List equality depends on order. The same tags or fields in a different order make a
        // different key, so producers must emit them in a consistent order.
        return Objects.equals(tags, that.tags) &&
                Objects.equals(keyFields, that.keyFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tags, keyFields);
    }
}
