/*
 * Event type with no state; an instance carries nothing beyond its type.
 */
package com.melritix.lanet.commons.core.interfaces;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceInfoCacheEvent {
}
