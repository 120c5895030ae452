package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;

import net.jcip.annotations.Immutable;

/**
 * Description of a desired action when copying an entity from a {@link PolicyModel}
 * into a {@link ConfigModel}.
 */
@Immutable
public final class PolicyConflictResolution {

    /**
     * Identifies the type of resolution required.
     */
    public static enum Type {
        /**
         * {@link #sourceEntity} maps to the same entity as {@link #targetEntityPre},
         * {@link #sourceEntity} will be copied to {@link #targetModel} such that it overwrites {@link #targetEntityPre}.
         */
        NAME_COLLISION_OVERWRITE,
        /**
         * {@link #sourceEntity} maps to the same entity as {@link #targetEntityPre},
         * {@link #sourceEntity} will not be copied to {@link #targetModel}.
         */
        NAME_COLLISION_IGNORE,
        /**
         * {@link #sourceEntity} will not be copied to {@link #targetModel},
         * for another reason described by {@link #causeMessage}.
         */
        OTHER_DONT_COPY
    }

    /**
     * Fields are final and assigned once. The instance is immutable only as far as the referenced
     * models and entity refs are.
     */
    private final Type type;
    private final PolicyModel sourceModel;
    private final ConfigModel targetModel;
    private final EntityRef sourceEntity;
    private final EntityRef targetEntityPre;
    private final String causeMessage;

    /**
     * Creates a new instance with the specified values.
     *
     * @param type           resolution type
     * @param sourceModel    source policy
     * @param targetModel    target config model
     * @param sourceEntity   the entity to be copied
     * @param targetEntityPre the pre-operation entity being overwritten or ignored, if any
     * @param causeMessage   a human-readable description of the cause for this resolution event
     */
    public PolicyConflictResolution(Type type, PolicyModel sourceModel, ConfigModel targetModel, EntityRef sourceEntity,
                                    EntityRef targetEntityPre, String causeMessage) {
        // Each null argument is reported as an IllegalArgumentException naming the parameter.
        // Apart from getTargetEntityPre, no getter can return null.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (sourceModel == null) {
            throw new IllegalArgumentException("sourceModel is null");
        }
        if (targetModel == null) {
            throw new IllegalArgumentException("targetModel is null");
        }
        if (sourceEntity == null) {
            throw new IllegalArgumentException("sourceEntity is null");
        }
        // targetEntityPre is required only for the two name-collision types. It may be null for
        // OTHER_DONT_COPY, which is why getTargetEntityPre promises non-null only for those types.
        switch (type) {
            case NAME_COLLISION_OVERWRITE:
            case NAME_COLLISION_IGNORE:
                if (targetEntityPre == null) {
                    throw new IllegalArgumentException("targetEntityPre is null");
                }
                break;
            case OTHER_DONT_COPY:
                break;
            // Reached only if a Type constant has no case above. It fails instead of building an
            // instance whose targetEntityPre rule was never checked.
            default:
                throw new RuntimeException("unhandled policy conflict resolution type: " + type);
        }
        // Required for every type, not only OTHER_DONT_COPY. Only null is rejected, so an empty
        // message still passes.
        if (causeMessage == null) {
            throw new IllegalArgumentException("causeMessage is null");
        }
        this.type = type;
        this.sourceModel = sourceModel;
        this.targetModel = targetModel;
        this.sourceEntity = sourceEntity;
        this.targetEntityPre = targetEntityPre;
        this.causeMessage = causeMessage;
    }

    /**
     * Gets the resolution type, which governs the semantics of the operation.
     * See the docs for {@link Type} for more info.
     *
     * @return type
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets the source policy model.
     *
     * @return source model
     */
    public PolicyModel getSourceModel() {
        return sourceModel;
    }

    /**
     * Gets the target model that is the destination for any changes.
     *
     * @return target model
     */
    public ConfigModel getTargetModel() {
        return targetModel;
    }

    /**
     * Gets the entity from the source policy that will be copied or ignored.
     *
     * @return source entity
     */
    public EntityRef getSourceEntity() {
        return sourceEntity;
    }

    /**
     * Gets the target entity that will be overwritten or ignored, as of before the operation is applied.
     * <p/>
     * Guaranteed to be non-null only if the type is {@link Type#NAME_COLLISION_OVERWRITE}
     * or {@link Type#NAME_COLLISION_IGNORE}.
     *
     * @return target entity
     */
    public EntityRef getTargetEntityPre() {
        return targetEntityPre;
    }

    /**
     * Gets the human-readable text representing the reason for this conflict resolution.
     *
     * @return cause message
     */
    public String getCauseMessage() {
        return causeMessage;
    }

    @Override
    public String toString() {
        // Includes both models' string forms, so the output grows with them.
        return "PolicyConflictResolution[type=" + type + ",sourceModel=" + sourceModel +
                ",targetModel=" + targetModel + ",sourceEntity=" + sourceEntity +
                ",targetEntityPre=" + targetEntityPre + ",causeMessage=" + causeMessage + "]";
    }

}
