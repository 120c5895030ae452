package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

/**
 * Base interface for several result classes.
 *
 */
public interface DataManagementResult extends NodeResult {
}
