/*
 * Lets an object report a key of type K through getId.
 */
package com.melritix.commons.concurrent;

public interface IdentityObject<K> {
    K getId();
}
