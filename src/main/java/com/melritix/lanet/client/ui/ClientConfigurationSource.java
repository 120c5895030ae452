/*
 * Three constants naming where the client's configuration comes from: command line, JNLP or file.
 */
package com.melritix.lanet.client.ui;

public enum ClientConfigurationSource {
    COMMAND_LINE,
    JNLP,
    FILE
}
