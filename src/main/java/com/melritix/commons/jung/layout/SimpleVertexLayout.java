/*
 * Stores one Vector2D per vertex of type U in a map that supplies a start position for unknown
 * vertices: either Vector2D.ZERO or the result of a caller-given Transformer. Two flags can turn
 * setPosition and resetLayout into no-ops, which keeps positions fixed. persist writes the map to
 * a PropNode tree with a format version, and restore clears the map and refills it from such a
 * tree. init, releaseView and startIteration do nothing.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.collection.UnmodifiableIterator;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;

public final class SimpleVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {

	/**
	 * Used only by restore, to read saved vertices back as U.
	 */
	private final Class<U> type;

	/**
	 * Because this is a LazyMap, get on a missing vertex stores and returns the initializer's
	 * value, so reading a position also adds an entry.
	 */
	private final Map<U, Vector2D> positions;

	private boolean enableResetLayout = true;
	private boolean enableSetPosition = true;


	public SimpleVertexLayout(final Class<U> type) {
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		this.type = type;
		this.positions = LazyMap.decorate(new HashMap<U, Vector2D>(), () -> Vector2D.ZERO);
	}


	public SimpleVertexLayout(final Class<U> type, final Transformer<U, Vector2D> initializer) {
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if(initializer == null) {
			throw new IllegalArgumentException("initializer is null");
		}
		this.type = type;
		this.positions = LazyMap.decorate(new HashMap<U, Vector2D>(), initializer);
	}


	public void setEnableResetLayout(final boolean enableResetLayout) {
		this.enableResetLayout = enableResetLayout;
	}


	public void setEnableSetPosition(final boolean enableSetPosition) {
		this.enableSetPosition = enableSetPosition;
	}


	@Override
	public void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size) {
	}


	@Override
	public void releaseView() {
	}


	@Override
	public Vector2D getPosition(final U vertex) {
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		// Even with setPosition disabled, this call can add an entry holding the start position;
		// that entry is then iterated and persisted.
		return positions.get(vertex);
	}


	@Override
	public void setPosition(final U vertex, final Vector2D position) {
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if(position == null) {
			throw new IllegalArgumentException("position is null");
		}
		// When disabled, the call is ignored without any signal, though the null checks above
		// still run.
		if(enableSetPosition) {
			positions.put(vertex, position);
		}
	}


	public Iterator<Map.Entry<U, Vector2D>> getPositionEntryIterator() {
		// Entries come in HashMap order, which is unspecified.
		return new UnmodifiableIterator<Map.Entry<U, Vector2D>>(positions.entrySet().iterator());
	}


	@Override
	public void startIteration() {
	}


	@Override
	public void resetLayout() {
		// When disabled, the map is kept; restore still clears it regardless of this flag.
		if(enableResetLayout) {
			positions.clear();
		}
	}


	public void persist(final PropNodePersister persister, final PropNode node) throws PropNodePersistenceException {
		if(persister == null) {
			throw new IllegalArgumentException("persister is null");
		}
		if(node == null) {
			throw new IllegalArgumentException("node is null");
		}
		node.clearProperties();
		node.removeChildren();
		node.putProperty("FormatVersion", 1);
		// Writes one child per entry, including entries created by getPosition reads.
		for(final Map.Entry<U, Vector2D> entry : positions.entrySet()) {
			final PropNode entryNode = node.addChild();
			persister.addChild(entryNode, "vertex", entry.getKey());
			persister.addChild(entryNode, "position", entry.getValue());
		}
	}


	@SuppressWarnings("unchecked")
	public void restore(final PropNodePersister persister, final PropNode node) throws PropNodePersistenceException {
		if(persister == null) {
			throw new IllegalArgumentException("persister is null");
		}
		if(node == null) {
			throw new IllegalArgumentException("node is null");
		}
		try {
			final int version = node.getInt("FormatVersion");
			if(version != 1) {
				throw new PropNodePersistenceException("unsupported format version: " + version);
			}
			// The map is cleared only after the version check passes, so an unsupported version
			// leaves the current positions intact; a read failure partway through leaves a partly
			// filled map.
			positions.clear();
			for(final PropNode entryNode : node) {
				final U vertex = persister.getChild(entryNode, "vertex", type);
				final Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);
				positions.put(vertex, position);
			}
		}
		catch(final NoSuchObjectException nsoe) {
			throw new PropNodePersistenceException("failed to read object", nsoe);
		}
	}

}
