/*
 * Common type for every way a CLI connection can be specified, chosen by the request's source
 * field.
 */
package com.melritix.lanet.server.rest.requests.cli;

public interface CliConnectionSettingsRequest {
}
