/*
 * Places each vertex of type U as a satellite around a base vertex, which is a neighbor of class
 * neighborClass, building on the position records of AbstractVertexLayout. getBaseVertex picks the
 * base, and calculateBaseTransform translates to the base's position in the parent layout.
 * calculateRelativePosition gives a polar offset for a satellite, or a free grid cell right of the
 * placed vertices when there is no base. baseVertexNeighborCountMap records the satellites seen
 * per base to set their angles; it is pruned in startIteration and emptied in doResetLayout.
 * persist and restore save and reload the position records.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.LayerGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.map.LazyMap;

public class RadialSatelliteLayout<V, E, U extends V, W extends V> extends AbstractVertexLayout<V, E, U> {

	protected final Class<W> neighborClass;

	/**
	 * This gap is added beyond half the larger bound dimension of the base vertex; the constructor
	 * rejects negative values.
	 */
	protected final double distance;

	protected final double initialTheta;

	protected final double thetaOffset;

	/**
	 * Because this is a LazyMap, get on a base with no entry creates and stores an empty
	 * insertion-ordered set, so calculateRelativePosition can add to the result directly.
	 */
	private final Map<V, Set<U>> baseVertexNeighborCountMap = LazyMap.decorate(new LinkedHashMap<V, Set<U>>(), () -> new LinkedHashSet<U>());


	public RadialSatelliteLayout(final Class<W> neighborClass, final double distance, final double initialTheta, final double thetaOffset) {
		if(neighborClass == null) {
			throw new IllegalArgumentException("neighborClass is null");
		}
		if(distance < 0) {
			throw new IllegalArgumentException("distance is negative");
		}
		this.neighborClass = neighborClass;
		this.distance = distance;
		this.initialTheta = initialTheta;
		this.thetaOffset = thetaOffset;
	}


	@Override
	protected void doResetLayout() {
		clearRelativePositions();
		// Clearing the satellite sets restarts angle counting, so the first satellite of each base
		// is again placed at initialTheta plus one thetaOffset.
		baseVertexNeighborCountMap.clear();
	}


	@SuppressWarnings("unchecked")
	@Override
	protected W getBaseVertex(final V oldBaseVertex, final U vertex) {
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		// Keeps the current base while it is still in the graph and adjacent to the vertex, so a
		// satellite does not switch bases when several qualify. Otherwise it takes the first
		// neighbor of neighborClass, or null if there is none.
		if(oldBaseVertex != null) {
			if(graph.containsVertex(oldBaseVertex)) {
				if(graph.isNeighbor(vertex, oldBaseVertex)) {
					return (W)oldBaseVertex;
				}
			}
		}
		final W baseVertex = LayoutUtils.getNeighbor(graph, vertex, neighborClass);
		return baseVertex;
	}


	@Override
	protected AffineTransform calculateBaseTransform(final V baseVertex, final U vertex) {
		// A null result means no base transform: either there is no base, or the base's position
		// in the parent layout is NaN.
		if(baseVertex == null) {
			return null;
		}
		final Vector2D basePosition = parentLayout.getPosition(baseVertex);
		if(basePosition.isNaN()) {
			return null;
		}
		final AffineTransform transform = AffineTransform.getTranslateInstance(basePosition.getX(), basePosition.getY());
		return transform;
	}


	/**
	 * Returns the union, over every graph vertex (not only those of type U), of its shape bounds
	 * moved to its position in the view's layout; returns null when the graph has no vertices.
	 */
	public Rectangle2D getVertexBounds() {
		final Collection<V> vertices = graph.getVertices();
		if((vertices == null) || vertices.isEmpty()) {
			return null;
		}
		final Iterator<V> iterator = vertices.iterator();
		Rectangle2D bounds = getVertexBounds(iterator.next());
		while(iterator.hasNext()) {
			bounds = bounds.createUnion(getVertexBounds(iterator.next()));
		}
		return bounds;
	}


	private Rectangle2D getVertexBounds(final V v) {
		final Rectangle2D bounds = renderContext.getVertexShapeTransformer().transform(v).getBounds2D();
		final Point2D position = view.getGraphLayout().transform(v);
		bounds.setRect(position.getX() + bounds.getX(), position.getY() + bounds.getY(), bounds.getWidth(),
				bounds.getHeight());
		return bounds;
	}


	private double getXPositionMax() {
		// Starts at 0.0, so the result stays 0.0 when no placed vertex has a positive x; entries
		// without a relative position are skipped.
		double max = 0.0;
		for(final PositionInfo positionInfo : positionInfoMap.values()) {
			if(positionInfo.getRelativePosition() == null) {
				continue;
			}
			final Vector2D vertexPosition = positionInfo.getAbsolutePosition();
			if(vertexPosition.getX() > max) {
				max = vertexPosition.getX();
			}
		}
		return max;
	}


	@Override
	public void startIteration() {
		super.startIteration();

		// Remove neighbors that no longer have a position so that they don't throw off the count
		for(final Set<U> neighbors : baseVertexNeighborCountMap.values()) {
			final Iterator<U> iterator = neighbors.iterator();
			while(iterator.hasNext()){
				final U neighbor = iterator.next();
				if(!positionInfoMap.containsKey(neighbor)){
					iterator.remove();
				}
			}
		}
	}


	private int getNeighborCount(final V baseVertex) {
		final Set<U> neighbors = baseVertexNeighborCountMap.get(baseVertex);
		if(neighbors != null) {
			return neighbors.size();
		}
		else {
			return 0;
		}
	}


	@Override
	protected Vector2D calculateRelativePosition(final V baseVertex, final U vertex) {
		if(baseVertex == null) {
			// With no base, the search starts 100 right of the rightmost placed vertex at y = 0 (a
			// rightmost x of 250 gives a start of (350, 0)) and takes the first free grid cell
			// from there.
			final Vector2D startPosition = Vector2D.fromCartesian(getXPositionMax() + 100.0, 0.0);
			final boolean expandRight = true;
			final boolean expandDown = true;
			final Vector2D basePosition = startPosition;
			final Vector2D position = getUnoccupiedPosition(basePosition, expandRight, expandDown);
			return position;
		}
		// The vertex joins its base's set before counting, so the count includes it: with
		// initialTheta 0 and thetaOffset 0.5, the first satellite gets 0.5 and the third gets 1.5.
		// Adding a vertex already in the set does not grow it.
		final Set<U> neighbors = baseVertexNeighborCountMap.get(baseVertex);
		neighbors.add(vertex);
		final int neighborCount = getNeighborCount(baseVertex);
		final double theta = initialTheta + (thetaOffset * neighborCount);
		final Shape baseVertexShape = renderContext.getVertexShapeTransformer().transform(baseVertex);
		final Rectangle2D baseVertexBounds = baseVertexShape.getBounds2D();
		// The radius clears the base shape: for a 40 by 20 base and a distance of 30, the offset
		// is 20 and the radius is 50.
		final double baseVertexOffset = Math.max(baseVertexBounds.getWidth(), baseVertexBounds.getHeight()) / 2.0;
		return Vector2D.fromPolar(distance + baseVertexOffset, theta);
	}


	private Vector2D getUnoccupiedPosition(final Vector2D base, final boolean expandRight, final boolean expandDown) {
		if(base == null) {
			throw new IllegalArgumentException("base is null");
		}
		// Candidates are taken in the generator's order, and each is tested against the area
		// occupied by all placed vertices.
		final Iterator<Vector2D> positionGenerator = new LayerGridPositionGenerator(base, 110.0, 75.0, expandRight, expandDown);
		final Area occupiedArea = getOccupiedArea();
		Vector2D position = positionGenerator.next();
		// The tested cell is 0.001 smaller than a full 75 by 75 cell, so a candidate whose cell
		// only shares an edge with an occupied cell counts as free.
		while(occupiedArea.intersects(getCell(position, 0.001))) {
			position = positionGenerator.next();
		}
		return position;
	}


	private Area getOccupiedArea() {
		final Area area = new Area();
		// Besides building the area, this removes position records for vertices no longer in the
		// graph, so later loops over positionInfoMap no longer see them.
		final Iterator<Map.Entry<U, PositionInfo>> iter = positionInfoMap.entrySet().iterator();
		while(iter.hasNext()){
			final Map.Entry<U, PositionInfo> entry = iter.next();
			final V vertex = entry.getKey();
			if(graph.containsVertex(vertex)) {
				final PositionInfo positionInfo = entry.getValue();
				if(positionInfo.getRelativePosition() != null) {
					final Vector2D position = positionInfo.getAbsolutePosition();
					area.add(new Area(getCell(position, 0.0)));
				}
			}
			else {
				iter.remove();
			}
		}
		return area;
	}


	private Rectangle2D getCell(final Vector2D position, final double margin) {
		return new Rectangle2D.Double(
				position.getX() - ((75.0 - margin) / 2.0),
				position.getY() - ((75.0 - margin) / 2.0),
				75.0 - margin,
				75.0 - margin);
	}


	protected double getNeighborRadius(final W vertex) {
		return 0.0;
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
		// Writes one child per position record, holding the vertex and its relative position; the
		// base vertex and transform are written only when both are non-null, matching the check in
		// restore.
		for(final Map.Entry<U, PositionInfo> entry : positionInfoMap.entrySet()) {
			final PropNode entryNode = node.addChild();
			final U vertex = entry.getKey();
			final PositionInfo positionInfo = entry.getValue();
			persister.addChild(entryNode, "vertex", vertex);
			persister.addChild(entryNode, "position", positionInfo.getRelativePosition());
			final V baseVertex = positionInfo.getBaseVertex();
			final AffineTransform baseTransform = positionInfo.getBaseTransform();
			if((baseVertex != null) && (baseTransform != null)) {
				persister.addChild(entryNode, "baseVertex", baseVertex);
				persister.addChild(entryNode, "baseTransform", baseTransform);
			}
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
			// Records go into positionInfoMap without clearing it first, so records for vertices
			// absent from the node remain, and saved records replace existing ones for the same
			// vertex.
			for(final PropNode entryNode : node) {
				final U vertex = (U)persister.getChild(entryNode, "vertex", Object.class);
				final Vector2D position = persister.getChild(entryNode, "position", Vector2D.class);
				V baseVertex = null;
				AffineTransform baseTransform = null;
				if(entryNode.hasChild("baseVertex") && entryNode.hasChild("baseTransform")) {
					baseVertex = (V)persister.getChild(entryNode, "baseVertex", Object.class);
					baseTransform = persister.getChild(entryNode, "baseTransform", AffineTransform.class);
				}
				final PositionInfo positionInfo = new PositionInfo();
				positionInfo.setBaseVertex(baseVertex);
				positionInfo.setBaseTransform(baseTransform);
				positionInfo.setRelativePosition(position);
				positionInfoMap.put(vertex, positionInfo);
			}
		}
		catch(final NoSuchObjectException nsoe) {
			throw new PropNodePersistenceException("failed to read object", nsoe);
		}
	}

}
