package com.melritix.lanet.commons.core.tagging;

/**
 * Only ADD and DELETE require a tag in TagPropertyChangeOp. The other two accept a null tag.
 */
public enum TagChangeOpType {
    /** The tags specified should be added. */
    ADD,

    /** The tags specified should be deleted. */
    DELETE,

    /** All tags of the same tag group to be deleted */
    DELETE_ALL,

    /** Delete tag from library */
    DELETE_UNUSED;
}
