/*
 * Serializable identifier of a status entity, exposing its serializable underlying value.
 */
package com.melritix.lanet.common.core.status.entities;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public interface StatusEntityId<T extends Serializable> extends Serializable {

    T getIdentifier();

}
