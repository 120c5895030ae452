/*
 * Keeps a transactional prop node tree in memory and saves it to a file in the background, leaving
 * the file format to writeFile in subclasses. Sessions share the store's mutex, shutdown flag and
 * TransactionalPropNode root, and hold the mutex from start to commit or rollback, so transactions
 * on different threads run one after another. After a commit that produces a different committed
 * model, a WriteTask for that model is handed to fileWriteExecutor and saves a SnapshotPropNode of
 * it, while a semaphore bounds how many such tasks are outstanding. close stops the executor under
 * the mutex, then waits for it to finish.
 */
package com.melritix.commons.propnode.store;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.propnode.ModelNode;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.SnapshotPropNode;
import com.melritix.commons.propnode.TransactionalPropNode;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Thread-safe.
 * </p>
 */
@ThreadSafe
public abstract class AbstractFilePropNodeStore extends AbstractPropNodeStore {
  
  private static final Logger LOGGER = LogManager.getLogger();
  
  /**
   * Upper bound on write tasks submitted but not yet finished; a commit that would exceed it
   * blocks inside write until a running task releases its permit.
   */
  private static final int MAX_WRITE_BEHIND_TASKS = 20;

  private final long transactionTimeoutMillis;
  private final boolean writeOnClose;

  private final Lock transactionMutex = new ReentrantLock();
  /**
   * Passed to every session as storeClosed; once true, SingleTxSession.start refuses to begin new
   * transactions.
   */
  @GuardedBy("transactionMutex")
  private MutableBoolean shutdown = new MutableBoolean();
  @GuardedBy("transactionMutex")
  private final TransactionalPropNode root;
  /**
   * Committed model last handed to write, compared by reference in doCommit so that a commit
   * producing the same model instance schedules no write.
   */
  @GuardedBy("transactionMutex")
  private ModelNode lastCommitted;

  private final SerialExecutor fileWriteExecutor = new SkipToLastSerialExecutor(
      "AbstractFilePropNodeStore.fileWriteExecutor");
  private final Semaphore writeBehindPermits = new Semaphore(
      MAX_WRITE_BEHIND_TASKS);

  protected AbstractFilePropNodeStore(PropNode propNode, long transactionTimeoutMillis, boolean writeOnClose) throws PropNodeStoreException {
    if (propNode == null) {
      throw new IllegalArgumentException("propNode is null");
    }
    if (transactionTimeoutMillis < 0) {
      throw new IllegalArgumentException("transaction timeout is negative");
    }

    this.root = new TransactionalPropNode(propNode);
    // Starts as the model loaded from propNode, so a first commit that returns this same instance
    // writes nothing.
    this.lastCommitted = root.getCommittedModel();
    this.transactionTimeoutMillis = transactionTimeoutMillis;
    this.writeOnClose = writeOnClose;
  }

  @Override
  public Session createSession() {
    return new SessionImpl();
  }

  @Override
  public void close() {
    if(this.writeOnClose) {
      
    }
    
    // Taking the mutex makes close wait for a transaction in progress; the executor is shut down
    // only on the first call, so repeated calls merely wait again below.
    this.transactionMutex.lock();
    try {
      if (!this.shutdown.get()) {
        this.fileWriteExecutor.shutdown();
        this.shutdown.set(true);
      }
    } finally {
      this.transactionMutex.unlock();
    }

    // Runs after the mutex is released; each close call waits here for the executor to finish.
    this.fileWriteExecutor.waitForShutdown();
  }

  protected abstract void writeFile(PropNode root) throws PropNodeStoreException;

  private class SessionImpl extends SingleTxSession {
    
    private TransactionalPropNode root;

    public SessionImpl() {
      super(AbstractFilePropNodeStore.this.transactionMutex, AbstractFilePropNodeStore.this.shutdown, AbstractFilePropNodeStore.this.transactionTimeoutMillis);
    }

    @Override
    protected PropNode doGetRoot() throws PropNodeStoreException {
      return this.root;
    }

    @Override
    protected void doStart() throws PropNodeStoreException {
      // Runs while this session holds the store mutex, so the shared root belongs to this session
      // for the length of the transaction.
      this.root = AbstractFilePropNodeStore.this.root;
    }

    @Override
    protected void doCommit() throws PropNodeStoreException {
      try {
        this.root.commit();

        ModelNode committed = this.root.getCommittedModel();
        // A new model instance after commit means a write is scheduled; lastCommitted is updated
        // in finally even if write throws, so the next commit won't resubmit the same model.
        if (AbstractFilePropNodeStore.this.lastCommitted != committed) {
          try {
            AbstractFilePropNodeStore.this.write(committed);
          } finally {
            AbstractFilePropNodeStore.this.lastCommitted = committed;
          }
        }
      } finally {
        // Cleared after commit or rollback, whether they succeed or not, so the session stops
        // referring to the shared root once its transaction ends.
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
  
  /**
   * Called from doCommit while the mutex is held; a permit is taken before execute, and if execute
   * throws it is given back here because no WriteTask exists to release it.
   */
  private void write(ModelNode model) {
    if (model == null) {
      throw new IllegalArgumentException("model is null");
    }

    ThreadUtils.acquireUninterruptibly(this.writeBehindPermits);
    try {
    	this.fileWriteExecutor.execute(new WriteTask(model));
    } catch (Exception e) {
      this.writeBehindPermits.release();
      throw e;
    }
  }

  private final class WriteTask implements Runnable {
    
    private final ModelNode model;

    public WriteTask(ModelNode model) {
      if (model == null) {
        throw new IllegalArgumentException("model is null");
      }

      this.model = model;
    }

    @Override
    public void run() {
      // A failed write is only logged, never passed on, and the permit is released in finally
      // whether or not the write succeeded.
      try {
      	AbstractFilePropNodeStore.this.writeFile(new SnapshotPropNode(this.model));
      } catch (Exception e) {
        LOGGER.error("failed to write file", e);
      } finally {
      	AbstractFilePropNodeStore.this.writeBehindPermits.release();
      }
    }
    
  }
  
}
