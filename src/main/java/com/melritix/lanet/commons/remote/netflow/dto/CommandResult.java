package com.melritix.lanet.commons.remote.netflow.dto;

import java.io.Serializable;

/**
 * Interface that must be implemented by the command results.
 */
public interface CommandResult extends Serializable {
}
