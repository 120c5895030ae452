package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;

/**
 * Represents a change to one or more of an entity's tags.
 *
 * Call {@link #getType()} to determine what kind of change is being requested.  If the change is {@link TagChangeOpType#ADD} or {@link TagChangeOpType#DELETE}, {@link #getTag()} specifies the tag to change; otherwise {@link #getTag()} returns <code>null</code>.
 */
public class TagPropertyChangeOp implements UserDefinedEntityPropertyChangeOp {

    /*
     * Tag to be removed or added
     */
    private final EntityTag tag;
    /*
     * Tag type to perform action on
     */
    private final EntityTagType tagType;
    /*
     * Change action
     */
    private final TagChangeOpType type;

    /*
     * Create a new operation to manage tags
     * @param tag the tag to be applied on
     * @param type the operation to perform
     * @param tagType the type of the tag to be applied on
     */
    public TagPropertyChangeOp(final EntityTag tag, final TagChangeOpType type, final EntityTagType tagType) {
        // A tag is required only for ADD and DELETE. For DELETE_ALL and DELETE_UNUSED, the tag is
        // stored as passed, null or not. Neither type nor tagType is checked, so either may be
        // null.
        if ((type == TagChangeOpType.DELETE) || (type == TagChangeOpType.ADD)) {
            checkNull(tag);
        }

        this.tag = tag;
        this.type = type;
        this.tagType = tagType;
    }

    /*
     * This operation is generic and works on several IDs
     * No entity Id needed here
     */
    @Override
    public EntityId getEntityId() {
        return null;
    }

    /**
     * @return the tag, or <code>null</code> if the operation is {@link TagChangeOpType#DELETE_ALL}
     */
    public EntityTag getTag() {
        return tag;
    }

    /**
     * @return the type
     */
    public TagChangeOpType getType() {
        return type;
    }

    /**
     * @return the tagType
     */
    public EntityTagType getTagType() {
        return tagType;
    }
}
