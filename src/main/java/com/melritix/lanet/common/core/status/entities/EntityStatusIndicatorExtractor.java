/*
 * Abstract base for extractors that derive an EntityStatusIndicator from an alert; it only fixes
 * those input and output types.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;

public abstract class EntityStatusIndicatorExtractor extends Extractor<AlertDto<?>, EntityStatusIndicator> {
}
