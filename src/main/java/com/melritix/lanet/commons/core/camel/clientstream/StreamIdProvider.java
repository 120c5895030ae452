/*
 * Supplies an int stream ID through a single getter.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

public interface StreamIdProvider {

	int getStreamId();
}
