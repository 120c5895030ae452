package com.melritix.commons.io;

/**
 * Exception thrown when an attempt to acquire a lock on a data directory fails.
 */
public class ExclusiveDataDirException extends Exception {

}
