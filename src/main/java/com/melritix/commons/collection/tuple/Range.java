/*
 * Interval over any type comparable to itself, with each endpoint open or closed; it is checked
 * once in the constructor and never changed afterward. All ordering comes from the endpoints'
 * compareTo. contains tests one value, overlaps and overlapsInternal test two intervals, span
 * covers both, and compareTo sorts by left and then right endpoint, using compareEndpointType to
 * break open-versus-closed ties. equals, hashCode and toString use the endpoints' equals and
 * hashCode instead.
 */
package com.melritix.commons.collection.tuple;

import net.jcip.annotations.Immutable;

@Immutable
public final class Range<T extends Comparable<T>> implements Comparable<Range<T>> {
  private final T left;
  private final T right;
  private final boolean leftOpen;
  private final boolean rightOpen;

  public Range(T leftRight) {
    this(leftRight, leftRight, false, false);
  }

  public Range(T left, T right) {
    this(left, right, false, false);
  }

  /**
   * Both endpoints must be non-null, left must not compare above right, and equal endpoints must
   * both be closed. So (a,a] throws while [a,a] is accepted.
   */
  public Range(T left, T right, boolean leftOpen, boolean rightOpen) {
    if (left == null) {
      throw new IllegalArgumentException("left is null");
    } else if (right == null) {
      throw new IllegalArgumentException("right is null");
    } else {
      int compare = left.compareTo(right);
      if (compare > 0) {
        throw new IllegalArgumentException(String.format("left endpoint is greater than right endpoint (%s > %s)", left, right));
      } else if (compare == 0 && (leftOpen || rightOpen)) {
        throw new IllegalArgumentException("coinciding endpoints must be closed; was: " + left);
      } else {
        this.left = left;
        this.right = right;
        this.leftOpen = leftOpen;
        this.rightOpen = rightOpen;
      }
    }
  }

  public T getLeft() {
    return this.left;
  }

  public T getRight() {
    return this.right;
  }

  public boolean isleftOpen() {
    return this.leftOpen;
  }

  public boolean isRightOpen() {
    return this.rightOpen;
  }

  /**
   * A null value throws IllegalArgumentException. Otherwise each side excludes its endpoint when
   * open, so for strings ["b","d") contains "b" and "c" but not "d".
   */
  public boolean contains(T value) {
    if (value == null) {
      throw new IllegalArgumentException("value is null");
    } else {
      int leftCompare = this.left.compareTo(value);
      if (leftCompare <= 0 && (leftCompare != 0 || !this.leftOpen)) {
        int rightCompare = this.right.compareTo(value);
        return rightCompare >= 0 && (rightCompare != 0 || !this.rightOpen);
      } else {
        return false;
      }
    }
  }

  /**
   * Touching intervals overlap only when both touching ends are closed: [1,3] with [3,5] overlaps,
   * while [1,3] with (3,5] does not.
   */
  public boolean overlaps(Range<T> range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int ourRightVsTheirLeft = this.right.compareTo(range.left);
      if (ourRightVsTheirLeft < 0) {
        return false;
      } else if (ourRightVsTheirLeft == 0 && (this.rightOpen || range.leftOpen)) {
        return false;
      } else {
        int theirRightVsOurLeft = range.right.compareTo(this.left);
        if (theirRightVsOurLeft < 0) {
          return false;
        } else {
          return theirRightVsOurLeft != 0 || !range.rightOpen && !this.leftOpen;
        }
      }
    }
  }

  /**
   * Flags are ignored, and each interval's right end must compare strictly above the other's left
   * end. So [1,3] and [3,5] give false even though both ends are closed.
   */
  public boolean overlapsInternal(Range<T> range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int ourRightVsTheirLeft = this.right.compareTo(range.left);
      if (ourRightVsTheirLeft <= 0) {
        return false;
      } else {
        int theirRightVsOurLeft = range.right.compareTo(this.left);
        return theirRightVsOurLeft > 0;
      }
    }
  }

  /**
   * Keeps the smaller left and the larger right endpoint with their flags, and makes a tied
   * endpoint open only when both inputs are open there. Gaps are covered, so [1,2] span [4,5] is
   * [1,5].
   */
  public Range<T> span(Range<T> range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int leftCompare = this.left.compareTo(range.left);
      T left;
      boolean leftOpen;
      if (leftCompare == 0) {
        left = this.left;
        leftOpen = this.leftOpen && range.leftOpen;
      } else {
        Range<T> lesser = leftCompare < 0 ? this : range;
        left = lesser.left;
        leftOpen = lesser.leftOpen;
      }

      int rightCompare = this.right.compareTo(range.right);
      T right;
      boolean rightOpen;
      if (rightCompare == 0) {
        right = this.right;
        rightOpen = this.rightOpen && range.rightOpen;
      } else {
        Range<T> greater = rightCompare < 0 ? range : this;
        right = greater.right;
        rightOpen = greater.rightOpen;
      }

      return new Range(left, right, leftOpen, rightOpen);
    }
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof Range)) {
      return false;
    } else {
      Range<?> r = (Range) o;
      // Endpoints are matched with equals, not compareTo, so for types where the two disagree,
      // equality here can differ from compareTo returning 0.
      return this.leftOpen == r.leftOpen && this.rightOpen == r.rightOpen && this.left.equals(r.left) && this.right.equals(r.right);
    }
  }

  public int hashCode() {
    return this.left.hashCode() ^ this.right.hashCode() ^ (this.leftOpen ? 1 : 0) ^ (this.rightOpen ? 2 : 0);
  }

  /**
   * Closed left ends come before open ones at the same value, and open right ends before closed
   * ones, so [1,5) < [1,5] < (1,5]. A null argument throws NullPointerException when its fields
   * are read.
   */
  public int compareTo(Range<T> range) {
    int compare = this.left.compareTo(range.left);
    if (compare == 0) {
      compare = compareEndpointType(this.leftOpen, range.leftOpen, false);
    }

    if (compare == 0) {
      compare = this.right.compareTo(range.right);
      if (compare == 0) {
        compare = compareEndpointType(this.rightOpen, range.rightOpen, true);
      }
    }

    return compare;
  }

  private static int compareEndpointType(boolean range1Open, boolean range2Open, boolean right) {
    return range1Open == range2Open ? 0 : range1Open ^ right ? 1 : -1;
  }

  /**
   * Whether to print one endpoint or two is decided by equals, so a single point prints as [a].
   */
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(this.leftOpen ? '(' : '[').append(this.left.toString());
    if (!this.left.equals(this.right)) {
      buf.append(',').append(this.right.toString());
    }

    buf.append(this.rightOpen ? ')' : ']');
    return buf.toString();
  }
}
