/*
 * Base for extractors that derive a status entity id from an alert and declare which alert types
 * they handle.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Set;

public abstract class StatusEntityIdExtractor<T extends StatusEntityId<?>> extends Extractor<AlertDto<?>, T> {

    public abstract Set<AlertIdentifierType> supportedAlertTypes();

}
