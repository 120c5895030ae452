package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

/**
 * Thrown when no long-term store path can be resolved for a report type, for example when the
 * insertion path needs a device serial that is not given.
 */
public class UnresolvablePathException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnresolvablePathException(String message) {
        super(message);
    }
}
