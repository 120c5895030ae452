/*
 * Declares a releasable token handed out by this package's suppliers.
 */
package com.melritix.commons.concurrent.synchronizer;

public interface Permit {
    void release();
}
