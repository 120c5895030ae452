/*
 * Marker type: it carries no data, and its type alone signals the choice.
 */
package com.melritix.lanet.server.rest.requests.cli;

public class DefaultConfigureCliConnectionSettingsRequest implements CliConnectionSettingsRequest {
}
