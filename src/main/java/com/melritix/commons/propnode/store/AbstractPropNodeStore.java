/*
 * Supplies perform for every store: one PropNodeOp runs inside a single session transaction
 * obtained from createSession, committed only when the op returns normally and rolled back
 * otherwise.
 */
package com.melritix.commons.propnode.store;

import com.melritix.commons.propnode.PropNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPropNodeStore implements PropNodeStore {

  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public <T> T perform(PropNodeOp<T> propNodeOp) throws PropNodeStoreException {
    if (propNodeOp == null) {
      throw new IllegalArgumentException("propNodeOp is null");
    }

    final long startNanos = System.nanoTime();
    LOGGER.debug("{} perform() started", () -> propNodeOp.getClass().getName());
    try {
      Session session = createSession();
      session.start();
      // commit turns true only after the op returns, so an exception from the op makes end roll
      // back; once start has succeeded, close runs even if end throws.
      boolean commit = false;
      try {
        PropNode root = session.getRoot();
        T result = propNodeOp.perform(root);
        commit = true;
        return result;
      } finally {
        try {
          session.end(commit);
        } finally {
          session.close();
        }
      }
    } catch (PropNodeStoreException psne) {
      throw psne;
    } catch (Exception e) {
      throw new PropNodeStoreException("", e);
    } finally {
      // Logged through suppliers, so the text is built only when debug is on; e.g. 1,234,567 ns
      // elapsed appears as 1.2 ms.
      final long elapsedNanos = System.nanoTime() - startNanos;
      LOGGER.debug(() -> String
          .format(
              "%s perform() completed in %,.1f ms",
              propNodeOp.getClass().getName(),
              elapsedNanos / 1000000.0));
    }
  }

}
