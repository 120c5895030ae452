/*
 * Produces an endless sequence of grid positions that grows outward from an origin in alternating
 * layers. After the origin it fills a new column down the rows already covered, then a new row
 * across every covered column, and repeats. next keeps the counters for the current segment and
 * turns each row and column index into an offset from the origin. hasNext is always true, so
 * callers must decide when to stop.
 */
package com.melritix.commons.geom;

import java.util.Iterator;

public class LayerGridPositionGenerator implements Iterator<Vector2D> {

  private final Vector2D origin;
  private final double xOffset;
  private final double yOffset;
  private final boolean expandRight;
  private final boolean expandDown;
  private boolean inRow = true;
  private int nextIndexInSegment;
  private int segmentNumber;
  private int filledRows;
  private int filledColumns;

  public LayerGridPositionGenerator(final Vector2D initialPosition, final double offset) {
    this(initialPosition, offset, offset, true, true);
  }

  public LayerGridPositionGenerator(final Vector2D initialPosition, final double xOffset, final double yOffset) {
    this(initialPosition, xOffset, yOffset, true, true);
  }

  public LayerGridPositionGenerator(final Vector2D initialPosition, final double xOffset, final double yOffset, final boolean expandRight, final boolean expandDown) {
    if (initialPosition == null) {
      throw new IllegalArgumentException("initialPosition is null");
    }
    this.origin = initialPosition;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.expandRight = expandRight;
    this.expandDown = expandDown;
  }

  public LayerGridPositionGenerator(final double x, final double y, final double offset) {
    this(Vector2D.fromCartesian(x, y), offset, offset, true, true);
  }

  public LayerGridPositionGenerator(final double x, final double y, final double xOffset, final double yOffset) {
    this(Vector2D.fromCartesian(x, y), xOffset, yOffset, true, true);
  }

  public LayerGridPositionGenerator(final double x, final double y, final double xOffset, final double yOffset, final boolean expandRight, final boolean expandDown) {
    this(Vector2D.fromCartesian(x, y), xOffset, yOffset, expandRight, expandDown);
  }

  @Override
  public boolean hasNext() {
    return true;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Vector2D next() {
    // The first call takes the origin as a one-cell segment and sets segmentNumber to 2, so the
    // segment length segmentNumber / 2 starts at 1.
    if (filledRows == 0 && filledColumns == 0) {
      // First call: the origin fills the first column
      filledColumns++;
      segmentNumber = 2;
    } else if (nextIndexInSegment >= segmentNumber / 2) {
      // Done with a segment of the spiral, modify a dimension
      if (inRow) {
        filledRows++;
      } else {
        filledColumns++;
      }
      inRow = !inRow;
      nextIndexInSegment = 0;
      // Segment lengths come out as 1, 1, 2, 2, 3, 3. Column 1 takes row 0, row 1 takes columns
      // 0-1, column 2 takes rows 0-1, and row 2 takes columns 0-2.
      segmentNumber++;
    }
    int row;
    int column;
    if (filledRows == 0 && filledColumns == 1) {
      // The origin
      row = 0;
      column = 0;
      nextIndexInSegment++;
    } else if (inRow) {
      row = filledRows;
      column = nextIndexInSegment++;
    } else {
      row = nextIndexInSegment++;
      column = filledColumns;
    }
    // A false flag negates that offset, so the grid grows toward negative x or negative y.
    final double x = (expandRight ? 1 : -1) * xOffset * column;
    final double y = (expandDown ? 1 : -1) * yOffset * row;
    return origin.add(Vector2D.fromCartesian(x, y));
  }

}
