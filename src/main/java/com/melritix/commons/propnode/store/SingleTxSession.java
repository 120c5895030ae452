/*
 * Base for sessions that run one transaction at a time over a lock shared by a store's sessions.
 * start acquires that lock with a timeout, refuses to begin if the store's shared closed flag is
 * set, creates a fresh per-transaction flag and calls doStart; commit and rollback call their hook
 * and then, whether it failed or not, clear the flag and release the lock. Subclasses implement
 * only the four do* hooks, which the public methods call only while the lock is held. close rolls
 * back an open transaction and makes the session unusable.
 */
package com.melritix.commons.propnode.store;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.propnode.PropNode;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Not thread-safe.
 * </p>
 */
@NotThreadSafe
public abstract class SingleTxSession implements Session {
  
  private static final Logger LOGGER = LogManager.getLogger();

  private final Lock transactionMutex;
  private final long transactionTimeoutMillis;

  private MutableBoolean storeClosed;
  /**
   * Null when no transaction is open; otherwise the current transaction's flag, set false when it
   * ends so checkInTransaction fails from then on.
   */
  protected MutableBoolean inTransaction;
  /**
   * Meant for code that must refuse to act once the transaction is over; it throws the unchecked
   * PropNodeAccessException rather than a checked one.
   */
  protected Runnable checkInTransaction;

  /**
   * Set by close and checked first by every public method except end, which relies on commit or
   * rollback to check it.
   */
  private boolean closed;

  public SingleTxSession(Lock transactionMutex, MutableBoolean storeClosed, long transactionTimeoutMillis) {
    if (transactionMutex == null) {
      throw new IllegalArgumentException("transactionMutex is null");
    }
    if (storeClosed == null) {
      throw new IllegalArgumentException("storeClosed is null");
    }
    if (transactionTimeoutMillis < 0) {
      throw new IllegalArgumentException("transactionTimeoutMillis is negative");
    }

    this.transactionMutex = transactionMutex;
    this.storeClosed = storeClosed;
    this.transactionTimeoutMillis = transactionTimeoutMillis;

    this.checkInTransaction = new Runnable() {
      @Override
      public void run() {
        if (!SingleTxSession.this.inTransaction.get()) {
          throw new PropNodeAccessException("transaction is closed");
        }
      }
    };
  }
  
  protected abstract PropNode doGetRoot() throws Exception;
  protected abstract void doStart() throws Exception;
  protected abstract void doCommit() throws Exception;
  protected abstract void doRollback() throws Exception;
  
  @Override
  public final PropNode getRoot() throws PropNodeStoreException {
    if (this.closed) {
      throw new PropNodeStoreException("session is closed");
    }
    if (this.inTransaction == null) {
      throw new PropNodeStoreException("no transaction in progress");
    }
    
    try {
      return doGetRoot();
    } catch (Exception e) {
      // Any failure in doGetRoot is wrapped with an empty message.
      throw new PropNodeStoreException("", e);
    }
  }

  @Override
  public final void start() throws PropNodeStoreException {
    if (this.closed) {
      throw new PropNodeStoreException("session is closed");
    }
    if (this.inTransaction != null) {
      throw new PropNodeStoreException("transaction already in progress");
    }

    // The lock is shared by a store's sessions, so this waits while another transaction is open,
    // up to transactionTimeoutMillis, e.g. 10000 ms in SerializerPropNodeStore, before reporting a
    // timeout.
    if (ThreadUtils.tryLockUninterruptibly(this.transactionMutex, this.transactionTimeoutMillis, TimeUnit.MILLISECONDS)) {
      // Read only once the lock is held, and the stores set this flag under the same lock; the
      // lock is released before throwing so other waiters can proceed.
      if (this.storeClosed.get()) {
        this.transactionMutex.unlock();
        throw new PropNodeStoreException("prop node store is closed");
      }

      // Set before doStart, which may hand checkInTransaction to the nodes of this transaction.
      final MutableBoolean txFlag = new MutableBoolean(true);
      // The runnable captures txFlag, not the field, so one handed out in an earlier transaction
      // keeps failing after a later start creates a new flag.
      this.checkInTransaction = new Runnable() {
        @Override
        public void run() {
          if (!txFlag.get()) {
            throw new PropNodeAccessException("transaction is closed");
          }
        }
      };
      try {
        doStart();
      } catch (Exception e) {
        this.transactionMutex.unlock();
        throw new PropNodeStoreException("", e);
      }
      // Set only after doStart succeeds; on failure the lock was released and the session stays
      // without a transaction, so start can be called again.
      this.inTransaction = txFlag;
    } else {
      // timed out
      throw new PropNodeStoreException("transaction timeout");
    }
  }

  @Override
  public final void end(boolean commit) throws PropNodeStoreException {
    if (commit) {
      commit();
    } else {
      rollback();
    }
  }

  @Override
  public final void commit() throws PropNodeStoreException {
    if (this.closed) {
      throw new PropNodeStoreException("session is closed");
    }
    if (this.inTransaction == null) {
      throw new PropNodeStoreException("no transaction in progress");
    }

    try {    
      doCommit();
    } catch (Exception e) {
      throw new PropNodeStoreException("transaction commit failed", e);
    } finally {
      // Runs in finally so a failed doCommit still ends the transaction and frees the lock;
      // clearing the flag makes checkInTransaction fail from here on.
      this.inTransaction.set(false);
      this.inTransaction = null;
      this.transactionMutex.unlock();
    }
  }

  @Override
  public final void rollback() throws PropNodeStoreException {
    if (this.closed) {
      throw new PropNodeStoreException("session is closed");
    }
    if (this.inTransaction == null) {
      throw new PropNodeStoreException("no transaction in progress");
    }

    try {
      doRollback();
    } catch (Exception e) {
      throw new PropNodeStoreException("transaction rollback failed", e);
    } finally {
      // As in commit, a failed doRollback still ends the transaction and frees the lock, and its
      // error is wrapped.
      this.inTransaction.set(false);
      this.inTransaction = null;
      this.transactionMutex.unlock();
    }
  }

  @Override
  public final void close() throws PropNodeStoreException {
    if (this.closed) {
      throw new PropNodeStoreException("session is already closed");
    }

    // A rollback failure during close is logged rather than thrown, and closed is set in finally
    // so the session ends up closed anyway; a second close throws.
    try {
      if (this.inTransaction != null) {
        try {
          rollback();
        } catch (Exception e) {
          LOGGER.error("failed to roll back current transaction during close",
              e);
        }
      }
    } finally {
      this.closed = true;
    }
  }
  
}
