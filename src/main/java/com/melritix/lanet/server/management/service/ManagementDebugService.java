package com.melritix.lanet.server.management.service;

import com.melritix.lanet.commons.core.service.LogLevelManager;

import java.io.File;

/**
 * Management debug service interface.
 *
 */
public interface ManagementDebugService extends LogLevelManager
{
    /**
     * Generate a sanitized heap dump.
     *
     * @param fileName file name argument
     * @return a sanitized heap dump.
     */
    File sanitizedHeapDump(String fileName) throws Exception;
}
