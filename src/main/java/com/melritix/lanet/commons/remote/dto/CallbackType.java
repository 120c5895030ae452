/*
 * Declares no methods, so implementing it adds a type but no behaviour.
 */
package com.melritix.lanet.commons.remote.dto;

public interface CallbackType {
}
