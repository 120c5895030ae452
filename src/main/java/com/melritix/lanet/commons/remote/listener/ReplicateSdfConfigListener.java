/*
 * Extends SdfConfigListener with stateFired, which passes a ConfigManagerStateDto to the
 * implementer alongside the inherited callbacks.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;

public interface ReplicateSdfConfigListener extends SdfConfigListener {

    void stateFired(ConfigManagerStateDto configState);
}
