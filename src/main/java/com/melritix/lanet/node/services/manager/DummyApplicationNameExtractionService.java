/*
 * No-op extraction service: every record yields a null name, and shutdown and NBAR mapping updates
 * do nothing.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

/**
 * A no-op implementation of {@link ApplicationNameExtractionService}.
 */
public class DummyApplicationNameExtractionService implements ApplicationNameExtractionService {

  @Override
  public String extractApplicationName(final DataRecord dataRecord) {

    // Null is the interface's "not found" result.
    return null;
  }

  @Override
  public void shutdown() {

  }

  @Override
  public void updateNbarMappings(final ByteBuffer applicationId, final String applicationName) {

  }
}
