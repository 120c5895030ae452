/*
 * Walks an endless square spiral of grid points out from a start position, returning the start
 * first and then one step per call. Level n is a run of n steps in one direction followed by n
 * steps in the next. Odd levels use the first two orientation entries and even levels the last
 * two. counterMap counts the steps taken per direction in the current level and is cleared when
 * the level rises, while current holds the last point.
 */
package com.melritix.commons.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpiralGridPositionGenerator implements Iterator<Vector2D> {

  private static final Logger LOGGER = LogManager.getLogger();

  private final double xOffset;
  private final double yOffset;
  private final Map<Direction, Integer> counterMap = new HashMap<Direction, Integer>();
  private final List<Direction> orientation = new ArrayList<Direction>();
  private int level = 0;
  private Vector2D current;

  public SpiralGridPositionGenerator(final Vector2D initialPosition, final double offset, final boolean clockwise) {
    this(initialPosition, offset, offset, clockwise);
  }

  public SpiralGridPositionGenerator(final Vector2D initialPosition, final double xOffset, final double yOffset, final boolean clockwise) {
    if (initialPosition == null) {
      throw new IllegalArgumentException("initialPosition is null");
    }
    current = initialPosition;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    // The second list mirrors the first, with east and west trading places.
    if (clockwise) {
      orientation.add(Direction.EAST);
      orientation.add(Direction.SOUTH);
      orientation.add(Direction.WEST);
      orientation.add(Direction.NORTH);
    } else {
      orientation.add(Direction.WEST);
      orientation.add(Direction.SOUTH);
      orientation.add(Direction.EAST);
      orientation.add(Direction.NORTH);
    }
  }

  public SpiralGridPositionGenerator(final double x, final double y, final double offset, final boolean clockwise) {
    this(Vector2D.fromCartesian(x, y), offset, offset, clockwise);
  }

  public SpiralGridPositionGenerator(final double x, final double y, final double xOffset, final double yOffset, final boolean clockwise) {
    this(Vector2D.fromCartesian(x, y), xOffset, yOffset, clockwise);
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
    // Level 0 only marks that the start position has not been returned yet.
    if (level == 0) {
      level = 1;
      return current;
    }
    if (level % 2 == 1) {
      Vector2D position = getNextPosition(orientation.get(0), level);
      // Null means the first direction has used up its level steps, so the step goes to the second
      // direction, and the level rises once that direction also reaches level steps. Clockwise
      // from (0,0), the steps give (1,0), then (1,1), then (0,1), (-1,1), (-1,0) and (-1,-1).
      if (position == null) {
        position = getNextPosition(orientation.get(1), level);
        final Integer currentCount = counterMap.get(orientation.get(1));
        if (currentCount != null) {
          if (currentCount >= level) {
            counterMap.clear();
            level += 1;
          }
        } else {
          LOGGER.debug("Why is currentCOunt null.");
        }
      }
      return position;
    }
    Vector2D position = getNextPosition(orientation.get(2), level);
    if (position == null) {
      position = getNextPosition(orientation.get(3), level);
      final Integer currentCount = counterMap.get(orientation.get(3));
      if (currentCount != null) {
        if (currentCount >= level) {
          counterMap.clear();
          level += 1;
        }
      } else {
        LOGGER.debug("Why is currentCOunt null.");
      }
    }
    return position;
  }

  private Vector2D getNextPosition(final Direction direction, final int level) {
    // A direction that is not yet in the map takes its first step. After that it steps only while
    // its count is below level, and otherwise returns null without moving.
    Integer count = counterMap.get(direction);
    if (count == null) {
      count = 1;
      counterMap.put(direction, count);
      return getDirectionPosition(direction);
    } else {
      if (count < level) {
        counterMap.put(direction, ++count);
        return getDirectionPosition(direction);
      }
    }
    return null;
  }

  private Vector2D getDirectionPosition(final Direction direction) {
    // Each case moves current by one offset and returns it: north lowers y and south raises it.
    switch (direction) {
    case NORTH:
      current = Vector2D.fromCartesian(current.getX(), current.getY() - yOffset);
      return current;
    case WEST:
      current = Vector2D.fromCartesian(current.getX() - xOffset, current.getY());
      return current;
    case SOUTH:
      current = Vector2D.fromCartesian(current.getX(), current.getY() + yOffset);
      return current;
    case EAST:
      current = Vector2D.fromCartesian(current.getX() + xOffset, current.getY());
      return current;
    default:
      return null;
    }
  }

  private static enum Direction {
    NORTH, EAST, SOUTH, WEST
  }

}
