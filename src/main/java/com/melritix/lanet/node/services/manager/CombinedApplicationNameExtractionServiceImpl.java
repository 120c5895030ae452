/*
 * Resolves an application name for each flow record by running one composed extractor, guarded by
 * a shutdown synchronizer. The extractor is built once in the constructor from the custom, Viptela
 * DPI, dynamic custom application and port resolvers, plus an NBAR lookup that reads a shared
 * concurrent map. updateNbarMappings writes to that same map, so new id-to-name pairs are seen by
 * later extractions without rebuilding anything. After shutdown, extraction throws
 * IllegalStateException, and shutdown waits for extractions already in progress.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.extractor.DataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link ApplicationNameExtractionService} implementation based on the
 * {@link DataRecordApplicationExtractors#extractCombinedApplicationNoNbarIdString}  extractor.
 * This class is thread-safe if the underlying components, such as using the {@link DynamicCustomApplicationManager}
 * API, are thread-safe.
 */
@ThreadSafe
public class CombinedApplicationNameExtractionServiceImpl implements ApplicationNameExtractionService {

  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  /**
   * Starts as a copy of the default id-to-name table and is passed by reference into the NBAR
   * extractor, so the extractor and updateNbarMappings share this one map.
   */
  private final Map<ByteBuffer, String> combinedNbarIdToNameMap =
      new ConcurrentHashMap<>(NFNbarQueryTask.DEFAULT_IDBUFFER_TO_NAME_MAP);
  private final Extractor<DataRecord, String> applicationNameExtractor;
  private static final String SERVICE_CLOSED = "Application name Extraction Service is closed.";

  /**
   * Creates a new instance with the given components that contribute to custom application determination.
   *
   * @param customApplicationResolver       the {@link CustomApplicationResolver} instance to use
   * @param viptelaDpiApplicationResolver   the {@link ViptelaDpiApplicationResolver} instance to use
   * @param dynamicCustomApplicationManager the {@link DynamicCustomApplicationManager} instance to use
   * @param portAssignmentsManager          the {@link PortAssignmentsManager} instance to use
   */
  public CombinedApplicationNameExtractionServiceImpl(
      CustomApplicationResolver customApplicationResolver,
      ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
      DynamicCustomApplicationManager dynamicCustomApplicationManager,
      PortAssignmentsManager portAssignmentsManager) {

    ValidationUtils.checkNull(customApplicationResolver);
    ValidationUtils.checkNull(viptelaDpiApplicationResolver);
    ValidationUtils.checkNull(dynamicCustomApplicationManager);
    ValidationUtils.checkNull(portAssignmentsManager);

    // Tries the combined extractor first, then the RTP extractor, then falls back to the fixed
    // unknown-NBAR application value, and finally maps the chosen application to its name with
    // DerivedApplication::getName.
    this.applicationNameExtractor =
        DataRecordApplicationExtractors.extractCombinedApplicationNoNbarIdString(
            customApplicationResolver,
            viptelaDpiApplicationResolver,
            dynamicCustomApplicationManager,
            portAssignmentsManager,
            createReferencedNbarExtractor(combinedNbarIdToNameMap),
            null)
            .orElse(DataRecordExtractors.RTP_APPLICATION)
            .orElseValue(FlexDataRecordApplicationExtractors.UNKNOWN_NBAR_APPLICATION)
            .andThen(Extractor.extractOrNull(DerivedApplication::getName));
  }

  @Override
  public String extractApplicationName(final DataRecord dataRecord) {
    ValidationUtils.checkNull(dataRecord);

    // acquire fails once shutdown has begun, so calls after shutdown throw rather than use the
    // extractor.
    if (!shutdownSynchronizer.acquire()) {
      throw new IllegalStateException(SERVICE_CLOSED);
    }

    try {
      return applicationNameExtractor.extract(dataRecord);
    }
    finally {
      // Released in finally so that an exception from the extractor still lets a pending shutdown
      // finish waiting.
      shutdownSynchronizer.release();
    }
  }

  @Override
  public void shutdown() {
    // Only the call for which shutdown() reports true waits for in-flight extractions; a repeat
    // call returns at once.
    if (shutdownSynchronizer.shutdown()) {
      shutdownSynchronizer.waitForShutdown();
    }
  }

  /**
   * {@inheritDoc}
   * <p>Thread-safe.</p>
   */
  @Override
  public void updateNbarMappings(final ByteBuffer applicationId, final String applicationName) {
    ValidationUtils.checkNull(applicationId);
    ValidationUtils.checkNull(applicationName);

    // Writes only when the name differs, so repeating the current mapping leaves the map
    // untouched; a new id is always written because get returns null for it.
    if (!applicationName.equals(combinedNbarIdToNameMap.get(applicationId))) {
      combinedNbarIdToNameMap.put(applicationId, applicationName);
    }
  }

  private static Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> createReferencedNbarExtractor(
      final Map<ByteBuffer, String> combinedNbarIdToNameMap) {

    ValidationUtils.checkNull(combinedNbarIdToNameMap);
    // Looks up only the second element of the pair, the application id; the exporter id is
    // ignored, so one mapping applies to every exporter.
    return Extractor.extractOrNull(exporterIdAppId -> combinedNbarIdToNameMap.get(exporterIdAppId.getSecond()));
  }
}
