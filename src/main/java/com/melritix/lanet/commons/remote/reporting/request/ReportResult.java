package com.melritix.lanet.commons.remote.reporting.request;

import java.io.Serializable;

/**
 * Marker interface for all report results.
 */
public interface ReportResult extends Serializable {}
