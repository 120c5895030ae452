/*
 * Marker interface adding no methods to ChangeOp; ReplaceRouteMapEntryOp implements it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public interface RouteMapChangeOp extends ChangeOp {

}
