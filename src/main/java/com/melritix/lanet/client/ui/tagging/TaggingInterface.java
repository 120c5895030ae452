package com.melritix.lanet.client.ui.tagging;

import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.Set;

/**
 * Common operations of the tag panels
 */
public interface TaggingInterface {

    /**
     * This method is called when an entity is selected
     *
     * @param entityId the selected entity
     */
    void setEntityId(EntityId entityId);

    /**
     * load the tagging information for an entity id
     */
    void loadTaggingInformation();

    /**
     * clear the tagging information for an entity id
     */
    void clearTaggingInformation();

    /**
     * get the new tags from the UI of all enabled tags
     *
     * @return the tags
     */
    Set<EntityTag> getNewTags();

    /**
     * get the existing tags that are enabled for the current entity id
     *
     * @return the tags
     */
    Set<EntityTag> getExistingTags();
}
