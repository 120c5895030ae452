/*
 * Implements PropNodeStore with nothing persisted: sessions have no-op transaction steps and every
 * root handed out is a newly built node named DummyRoot. Changes made to one root are lost,
 * because the next getRoot or perform call receives a different, empty node.
 */
package com.melritix.lanet.client.core.dummy;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.propnode.store.Session;

/**
 * A dummy prop node store that does nothing. Every session and operation works on a fresh, empty root node.
 */
public class DummyPropNodeStore implements PropNodeStore {
	public Session createSession() throws PropNodeStoreException {
		return new Session() {
			public void start() throws PropNodeStoreException {
			}

			public void rollback() throws PropNodeStoreException {
			}

			public PropNode getRoot() throws PropNodeStoreException {
				// A new node on each call, so two getRoot calls in the same session return
				// distinct objects.
				return new PropNodeImpl("DummyRoot");
			}

			public void end(boolean commit) throws PropNodeStoreException {
			}

			public void commit() throws PropNodeStoreException {
			}

			public void close() throws PropNodeStoreException {
			}
		};
	}

	@Override
	public <T> T perform(PropNodeOp<T> propNodeOp) throws PropNodeStoreException {
		// Any exception from the operation, including a PropNodeStoreException it throws itself,
		// is wrapped in a new PropNodeStoreException with the original as cause.
		try {
			return propNodeOp.perform(new PropNodeImpl("DummyRoot"));
		} catch (Exception e) {
			throw new PropNodeStoreException("prop node op failed", e);
		}
	}

	@Override
	public void close() throws PropNodeStoreException {}
}
