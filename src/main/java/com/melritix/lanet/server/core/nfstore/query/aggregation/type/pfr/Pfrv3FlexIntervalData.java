/*
 * Marker interface that extends FlexIntervalData without adding any members.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;

public interface Pfrv3FlexIntervalData extends FlexIntervalData {
}
