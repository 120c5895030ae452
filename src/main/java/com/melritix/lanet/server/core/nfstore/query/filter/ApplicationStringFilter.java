/*
 * Accepts a flow record when its application name is in a configured set of names. The name comes
 * from the record's APPLICATION_NAME field when present, otherwise from the optional combined
 * application extractor, which also writes the match name and source type onto the record as ghost
 * values. Matching runs in one of two modes fixed by the constructor: one flat set for every
 * record, or a set chosen by the record's exporter, with a default set for exporters that have no
 * entry. The constructor used decides which mode's fields are set, and leaves the other mode's
 * fields null.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationStringFilter implements Filter {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Flat-mode names; null in per-exporter mode, which is how accpetContains tells the two modes
   * apart.
   */
  private final Set<String> applicationNames;
  private final Map<ExporterId, Set<String>> applicationNamesPerExporter;
  private final Set<String> applicationNamesPerExporterDefault;

  /**
   * Transient, so default serialization skips it and it is null afterwards until
   * setCombinedApplicationExtractor supplies it again; while it is null, records without a stored
   * name are rejected.
   */
  private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor;

  public ApplicationStringFilter(final Collection<String> applicationNames) {
    this(applicationNames, null);
  }

  /**
   * Flat mode: the names are turned into an immutable set through CollectionUtils and the
   * per-exporter fields stay null.
   */
  public ApplicationStringFilter(final Collection<String> applicationNames, final Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor) {
    ValidationUtils.checkNull(applicationNames);

    this.applicationNames = CollectionUtils.toImmutableSet(applicationNames);
    this.applicationNamesPerExporter = null;
    this.applicationNamesPerExporterDefault = null;
    this.combinedApplicationExtractor = combinedApplicationExtractor;
  }

  public ApplicationStringFilter(final Map<ExporterId, Set<String>> applicationNamesPerExporter, final Set<String> applicationNamesPerExporterDefault) {
    this(applicationNamesPerExporter, applicationNamesPerExporterDefault, null);
  }

  /**
   * Per-exporter mode: both the map and the default set are required, and the flat set stays null.
   */
  public ApplicationStringFilter(final Map<ExporterId, Set<String>> applicationNamesPerExporter, final Set<String> applicationNamesPerExporterDefault, 
                                 final Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor) {
    ValidationUtils.checkNull(applicationNamesPerExporter);
    ValidationUtils.checkNull(applicationNamesPerExporterDefault);
    this.applicationNames = null;
    this.applicationNamesPerExporter = CollectionUtils.toImmutableMap(applicationNamesPerExporter);
    this.applicationNamesPerExporterDefault = CollectionUtils.toImmutableSet(applicationNamesPerExporterDefault);
    this.combinedApplicationExtractor = combinedApplicationExtractor;
  }

  @Override
  public boolean accept(final FlexDataRecord flexDataRecord) {
    // A stored name takes precedence; the extractor is consulted only when the field is absent or
    // could not be read.
    final String storedName = readNameFromApplicationNameInfoElement(flexDataRecord);
    if (storedName != null) {
      return accpetContains(flexDataRecord, storedName);
    }

    // Otherwise extract the application and keep its name and source type as ghost values.
    if (combinedApplicationExtractor != null) {
      final DerivedApplication application = combinedApplicationExtractor.extract(flexDataRecord);
      // The ghost values are written before matching, so they stay on the record whether or not it
      // is accepted.
      flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_MATCH_NAME, application.getName());
      flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_APPLICATION_SOURCE_TYPE, application.getSourceType().name());

      return accpetContains(flexDataRecord, application.getName());
    }

    return false;
  }

  /**
   * Example in per-exporter mode: with map {E1=[http]} and default [dns], a record from E1 named
   * dns is rejected, while a record from E2 named dns is accepted through the default set.
   */
  private boolean accpetContains(final FlexDataRecord flexDataRecord, final String applicationName) {

    if (applicationNames != null) {
      return applicationNames.contains(applicationName);
    }

    // We need the exporterId to determine if we are looking at the correct applications.
    ExporterId exporterId = null;

    try {
      // The EXPORTER_ID field, when the record carries one, wins over the exporter id the record
      // was stored under; a read failure is only logged and the stored id is used instead.
      final ByteBuffer exporterIdByteBuffer = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);

      if (exporterIdByteBuffer != null) {
        exporterId = new ExporterId(exporterIdByteBuffer);
      }
    } catch (final InvalidDataException e) {
      LOGGER.error("", e);
    }

    if (exporterId == null) {
      exporterId = flexDataRecord.getExporterId();
    }

    Set<String> applicationNamesForExporter = applicationNamesPerExporter.get(exporterId);

    // Use the default application names if we have no entry for this exporter.
    if (applicationNamesForExporter == null) {
      applicationNamesForExporter = applicationNamesPerExporterDefault;
    }

    // This can only be null if the map holds a null entry or the default set is null, and then
    // nothing is accepted.
    if (applicationNamesForExporter != null) {
      return applicationNamesForExporter.contains(applicationName);
    }

    return false;
  }

  /**
   * Checks the given name, or the record's APPLICATION_NAME field when name is null, against the
   * flat-mode set only; neither the extractor nor the per-exporter sets take part.
   */
  public boolean acceptNameProvided(final FlexDataRecord flexDataRecord, String name) {
    if (name == null) {
      name = readNameFromApplicationNameInfoElement(flexDataRecord);
    }
    return applicationNames.contains(name);
  }

  private String readNameFromApplicationNameInfoElement(final FlexDataRecord flexDataRecord) {

    try {
      // Checking for the id first returns null for records without the field instead of reading
      // it; a read failure is logged and also yields null, so accept then falls back to the
      // extractor.
      if (!flexDataRecord.hasInfoElementId(SnmpInfoElements.APPLICATION_NAME.getId())) {
        return null;
      }

      return flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
    } catch (final InvalidDataException e) {
      LOGGER.error("", e);
      return null;
    }
  }

  @Override
  public void setCountryLookup(final CountryLookup countryLookup) {
    // Do nothing since this filter doesn't need country lookup.
  }

  @Override
  public boolean isValid() {
    return true;
  }

  /**
   * Returns the flat-mode set, or null in per-exporter mode.
   */
  public Set<String> getApplicationNames() {
    if (applicationNames == null) {
      return null;
    }
    return applicationNames;
  }

  public void setCombinedApplicationExtractor(final Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor) {
    this.combinedApplicationExtractor = combinedApplicationExtractor;
  }

}
