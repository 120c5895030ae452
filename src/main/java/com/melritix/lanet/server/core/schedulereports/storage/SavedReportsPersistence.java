/*
 * Ties the saved report storage configuration type to the shared ReportsPersistence handling,
 * under the schedule-reports name given to its constructor.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.lanet.server.core.reporting.storage.ReportsPersistence;

/**
 * Persistence of saved report configuration.
 */
public class SavedReportsPersistence extends ReportsPersistence<SavedReportsStorageConfiguration> {

  public static final String STORED_DIR = "schedule-reports";

  public SavedReportsPersistence() {
    super(STORED_DIR, SavedReportsStorageConfiguration.class);
  }
}
