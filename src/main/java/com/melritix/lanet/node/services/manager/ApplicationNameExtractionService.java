package com.melritix.lanet.node.services.manager;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

/**
 * Extract an application name from FNF or NetFlow records,
 * based on NBar application definitions and custom application definitions.
 */
public interface ApplicationNameExtractionService {

  /**
   * Extract an application name from the given {@link DataRecord}.
   *
   * @param dataRecord the {@link DataRecord} instance to extract values from
   * @return the extracted application name string, or <i>null</i> if not found
   */
  String extractApplicationName(DataRecord dataRecord);

  /**
   * Extract an application name from the given {@link FlexDataRecord}.
   *
   * @param flexDataRecord the {@link FlexDataRecord} instance to extract values from
   * @return the extracted application name string, or <i>null</i> if not found
   */
  default String extractApplicationName(FlexDataRecord flexDataRecord) {
    // Rejects a null wrapper, then uses the DataRecord it wraps, so both overloads give the same
    // result for the same record.
    ValidationUtils.checkNull(flexDataRecord);
    return extractApplicationName(flexDataRecord.getDataRecord());
  }

  /**
   * Shutdown this instance.
   */
  void shutdown();

  /**
   * Update the in-memory NBAR application Id to application name map based on the given Id and name.
   * @param applicationId the application Id of the application
   * @param applicationName the name of the application
   */
  void updateNbarMappings(ByteBuffer applicationId, final String applicationName);
}
