/*
 * Command result contract reporting whether errors occurred, and which ones.
 */
package com.melritix.lanet.commons.remote.netflow.dto;

import java.util.List;

public interface NFErrorResult extends CommandResult {
    boolean isError();
    List<Throwable> getErrorList();
}
