/*
 * Holds a prop node tree only in memory and runs transactions on it through SingleTxSession, with
 * every session sharing the store's mutex, shutdown flag and TransactionalPropNode root. Commit
 * and rollback act on that root alone and nothing is saved anywhere, so the tree lives as long as
 * the store object.
 */
package com.melritix.commons.propnode.store;

import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.TransactionalPropNode;

import java.time.Duration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

/**
 * <p>
 * Thread-safe.
 * </p>
 */
public class InMemoryPropNodeStore extends AbstractPropNodeStore {
  
  private static final String DEFAULT_ROOT_NAME = "root";
  /**
   * Five seconds, i.e. 5000 ms: how long start waits for the store mutex before failing with a
   * transaction timeout.
   */
  private static final long DEFAULT_TRANSACTION_TIMEOUT_MILLIS = Duration
      .ofSeconds(5).toMillis();

  private final long transactionTimeoutMillis;

  private final Lock transactionMutex = new ReentrantLock();
  @GuardedBy("transactionMutex")
  private MutableBoolean shutdown = new MutableBoolean();
  @GuardedBy("transactionMutex")
  private final TransactionalPropNode root;

  public InMemoryPropNodeStore() throws PropNodeStoreException {
    // Starts from a new PropNodeImpl named "root" with the default timeout.
    this(new PropNodeImpl(DEFAULT_ROOT_NAME),
        DEFAULT_TRANSACTION_TIMEOUT_MILLIS);
  }

  public InMemoryPropNodeStore(PropNode propNode, long transactionTimeoutMillis)
      throws PropNodeStoreException {
    if (propNode == null) {
      throw new IllegalArgumentException("propNode is null");
    }
    if (transactionTimeoutMillis < 0) {
      throw new IllegalArgumentException("transaction timeout is negative");
    }

    this.root = new TransactionalPropNode(propNode);
    this.transactionTimeoutMillis = transactionTimeoutMillis;
  }

  @Override
  public Session createSession() {
    return new SessionImpl();
  }

  @Override
  public void close() {
    // Taking the mutex makes close wait for a transaction in progress; after the flag is set,
    // start on any session fails with "prop node store is closed", and repeated calls change
    // nothing.
    this.transactionMutex.lock();
    try {
      if (!this.shutdown.get()) {
        this.shutdown.set(true);
      }
    } finally {
      this.transactionMutex.unlock();
    }
  }

  private class SessionImpl extends SingleTxSession {
    
    private TransactionalPropNode root;

    public SessionImpl() {
      super(InMemoryPropNodeStore.this.transactionMutex, InMemoryPropNodeStore.this.shutdown, InMemoryPropNodeStore.this.transactionTimeoutMillis);
    }

    @Override
    protected PropNode doGetRoot() throws PropNodeStoreException {
      return this.root;
    }

    @Override
    protected void doStart() throws PropNodeStoreException {
      // The shared root is captured only once the session holds the store mutex, and dropped after
      // commit or rollback even if they fail.
      this.root = InMemoryPropNodeStore.this.root;
    }

    @Override
    protected void doCommit() throws PropNodeStoreException {
      try {
        this.root.commit();
      } finally {
        this.root = null;
      }
    }

    @Override
    protected void doRollback() throws PropNodeStoreException {
      try {
        this.root.rollback();
      } finally {
        this.root = null;
      }
    }
    
  }
  
}
