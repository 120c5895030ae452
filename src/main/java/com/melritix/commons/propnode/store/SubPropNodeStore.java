package com.melritix.commons.propnode.store;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link PropNodeStore} that wraps another {@link PropNodeStore}, while limiting access to a sub
 * node at a specified path.
 * 
 * @see AbstractPropNodeStore
 * @see PropNode
 */
@ThreadSafe
public class SubPropNodeStore extends AbstractPropNodeStore {

  private final PropNodeStore store;
  private final List<String> path;

  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

  //
  // PUBLIC INSTANCE METHODS
  //

  /**
   * Constructs a new sub-property node store.
   * 
   * @param store the parent store
   * @param path the PropNode path (varargs)
   * @throws IllegalArgumentException if store or path is null
   */
  public SubPropNodeStore(final PropNodeStore store, final String... path) {
    this(store, Arrays.asList(path));
  }

  /**
   * Constructs a new sub-property node store.
   * 
   * @param store the parent store
   * @param path the PropNode path (List)
   * @throws IllegalArgumentException if store or path is null
   */
  public SubPropNodeStore(final PropNodeStore store, final List<String> path) {
    super();

    if (store == null) {
      throw new IllegalArgumentException("store is null");
    }
    if (path == null) {
      throw new IllegalArgumentException("path is null");
    }

    this.store = store;
    // The list is kept as passed, not copied. With the varargs constructor it is the Arrays.asList
    // view of the caller's array, so later changes to that array or list change the path that
    // every getRoot walks.
    this.path = path;
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropNodeStore#createSession()
   */
  @Override
  public Session createSession() throws PropNodeStoreException {
    if (!shutdown.acquire()) {
      throw new IllegalStateException("prop node store is closed");
    }
    try {
      // The shutdown reference is held only while the parent session is created. The session
      // itself holds none, so close() does not wait for open sessions, only for running
      // transactions.
      return new SessionImpl(this.store.createSession());
    } finally {
      shutdown.release();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws PropNodeStoreException {
    // By shutting down the store, further sessions and transactions will be blocked from being
    // started, then we wait until all running transactions have ended before closing this store.
    this.shutdown.shutdownAndWait();
  }

  //
  // PRIVATE INNER CLASSES
  //

  @NotThreadSafe
  private class SessionImpl implements Session {

    private final Session session;
    private boolean inTransaction;
    private boolean closed;

    /**
     * Constructs a new sub-property node session.
     * 
     * @param session the parent session
     * @throws IllegalArgumentException if session is null
     */
    public SessionImpl(final Session session) {
      super();

      if (session == null) {
        throw new IllegalArgumentException("session is null");
      }

      this.session = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropNode getRoot() throws PropNodeStoreException {
      // With an empty path the parent root itself is returned. Nodes are added through the parent
      // session, and no shutdown reference is taken here.
      PropNode root = this.session.getRoot();
      // Walk down the path, creating any missing nodes
      for (final String s : SubPropNodeStore.this.path) {
        if (root.hasChild(s)) {
          root = root.getChild(s);
        } else {
          root = root.addChild(s);
        }
      }
      return root;
    }

    /**
     * {@inheritDoc}
     * <p>
     * NOTE: Obtains a reference to the parent store (and increments the shared reference count) for
     * the duration of the transaction.
     */
    @Override
    public void start() throws PropNodeStoreException {
      // The reference taken here is held until end(), so close() waits for this transaction. A
      // closed store fails with IllegalStateException before the parent session is touched.
      if (!shutdown.acquire()) {
        throw new IllegalStateException("prop node store is closed");
      }
      try {
        this.session.start();
        // This is set only after the parent start succeeds, so end() never releases a reference
        // that was never taken.
        this.inTransaction = true;
      } catch (final RuntimeException re) {
        // Transaction wasn't started, so release reference immediately
    	shutdown.release();
        throw re;
      } catch (final PropNodeStoreException pnse) {
        // Transaction wasn't started, so release reference immediately
    	shutdown.release();
        throw pnse;
      }
    }

    /**
     * {@inheritDoc}
     * <p>
     * NOTE: Releases the transaction reference from the parent store (and decrements the shared
     * reference count).
     */
    @Override
    public void end(final boolean commit) throws PropNodeStoreException {
      // This guard keeps acquire and release balanced: a second end() throws instead of releasing
      // twice.
      if (!this.inTransaction) {
        throw new PropNodeStoreException("no transaction in progress");
      }
      try {
        if (commit) {
          this.session.commit();
        } else {
          this.session.rollback();
        }
      } finally {
        // This runs even if commit or rollback throws, so a failed commit still ends the
        // transaction and lets close() proceed.
        this.inTransaction = false;
        // Transaction is finished--release transaction reference
        shutdown.release();
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() throws PropNodeStoreException {
      end(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() throws PropNodeStoreException {
      end(false);
    }

    /**
     * {@inheritDoc}
     * <p>
     * NOTE: Closes the parent session.
     */
    @Override
    public void close() throws PropNodeStoreException {
      if (this.closed) {
        throw new PropNodeStoreException("session is already closed");
      }
      try {
        this.session.close();
      } finally {
        // The session is marked closed even if the parent close throws, so a retry gets "already
        // closed" rather than a second parent close.
        this.closed = true;
        if (this.inTransaction) {
          // A transaction still open on this session ends with it, so release its reference
          this.inTransaction = false;
          shutdown.release();
        }
      }
    }

  }
}
