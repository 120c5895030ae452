/*
 * Models an interval of long values whose endpoints may each be open or closed; it is validated
 * once in the constructor and never changed. contains tests one value, the overlaps variants and
 * overlapsInternal test two intervals, and span builds the smallest interval covering two others.
 * compareTo orders by left endpoint and then right endpoint, and uses compareEndpointType to break
 * ties between an open and a closed end at the same value.
 */
package com.melritix.commons.collection.tuple;

import net.jcip.annotations.Immutable;

@Immutable
public final class LongRange implements Comparable<LongRange> {
  private final long left;
  private final long right;
  private final boolean leftOpen;
  private final boolean rightOpen;

  public LongRange(long leftRight) {
    this(leftRight, leftRight, false, false);
  }

  public LongRange(long left, long right) {
    this(left, right, false, false);
  }

  /**
   * Every constructor chains here and keeps two rules: left <= right, and when left == right both
   * ends must be closed. So (3,3] and [5,2] throw IllegalArgumentException, while [3,3] is
   * accepted.
   */
  public LongRange(long left, long right, boolean leftOpen, boolean rightOpen) {
    int compare = Long.compare(left, right);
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

  public long getLeft() {
    return this.left;
  }

  public long getRight() {
    return this.right;
  }

  public boolean isleftOpen() {
    return this.leftOpen;
  }

  public boolean isRightOpen() {
    return this.rightOpen;
  }

  /**
   * Checks the left bound and then the right; each side excludes its endpoint when that side is
   * open. So [1,5) contains 1 but not 5, and (1,5] contains 5 but not 1.
   */
  public boolean contains(long value) {
    int leftCompare = Long.compare(this.left, value);
    if (leftCompare <= 0 && (leftCompare != 0 || !this.leftOpen)) {
      int rightCompare = Long.compare(this.right, value);
      return rightCompare >= 0 && (rightCompare != 0 || !this.rightOpen);
    } else {
      return false;
    }
  }

  public static boolean overlaps(LongRange range1, long left2, long right2, boolean leftOpen2, boolean rightOpen2) {
    return overlaps(range1.getLeft(), range1.getRight(), range1.isleftOpen(), range1.isRightOpen(), left2, right2, leftOpen2, rightOpen2);
  }

  /**
   * Unlike the instance method, this version takes raw endpoints and returns false instead of
   * throwing when either interval is malformed (left > right, or equal ends with an open side).
   * Touching intervals overlap only when both touching ends are closed: [1,3] and [3,5] overlap,
   * while [1,3) and [3,5] do not.
   */
  public static boolean overlaps(long left1, long right1, boolean leftOpen1, boolean rightOpen1, long left2, long right2, boolean leftOpen2, boolean rightOpen2) {
    int compare1 = Long.compare(left1, right1);
    if (compare1 <= 0 && (compare1 != 0 || !leftOpen1 && !rightOpen1)) {
      int compare2 = Long.compare(left2, right2);
      if (compare2 <= 0 && (compare2 != 0 || !leftOpen2 && !rightOpen2)) {
        int ourRightVsTheirLeft = Long.compare(right1, left2);
        if (ourRightVsTheirLeft < 0) {
          return false;
        } else if (ourRightVsTheirLeft == 0 && (rightOpen1 || leftOpen2)) {
          return false;
        } else {
          int theirRightVsOurLeft = Long.compare(right2, left1);
          if (theirRightVsOurLeft < 0) {
            return false;
          } else {
            return theirRightVsOurLeft != 0 || !rightOpen2 && !leftOpen1;
          }
        }
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean overlaps(LongRange range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int ourRightVsTheirLeft = Long.compare(this.right, range.left);
      if (ourRightVsTheirLeft < 0) {
        return false;
      } else if (ourRightVsTheirLeft == 0 && (this.rightOpen || range.leftOpen)) {
        return false;
      } else {
        int theirRightVsOurLeft = Long.compare(range.right, this.left);
        if (theirRightVsOurLeft < 0) {
          return false;
        } else {
          return theirRightVsOurLeft != 0 || !range.rightOpen && !this.leftOpen;
        }
      }
    }
  }

  /**
   * Ignores the open and closed flags and requires each right end to lie strictly above the
   * other's left end. Intervals sharing only an endpoint therefore never count: [1,3] and [3,5]
   * give false, while [1,4] and [3,5] give true.
   */
  public boolean overlapsInternal(LongRange range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int ourRightVsTheirLeft = Long.compare(this.right, range.left);
      if (ourRightVsTheirLeft <= 0) {
        return false;
      } else {
        int theirRightVsOurLeft = Long.compare(range.right, this.left);
        return theirRightVsOurLeft > 0;
      }
    }
  }

  /**
   * Takes the lesser left and the greater right endpoint, each keeping its own flag; where
   * endpoints tie, the result is open only if both are open. Gaps are covered: [1,2] span (4,5)
   * gives [1,5), and [1,3) span (1,5] gives [1,5].
   */
  public LongRange span(LongRange range) {
    if (range == null) {
      throw new IllegalArgumentException("range is null");
    } else {
      int leftCompare = Long.compare(this.left, range.left);
      long left;
      boolean leftOpen;
      if (leftCompare == 0) {
        left = this.left;
        leftOpen = this.leftOpen && range.leftOpen;
      } else {
        LongRange lesser = leftCompare < 0 ? this : range;
        left = lesser.left;
        leftOpen = lesser.leftOpen;
      }

      int rightCompare = Long.compare(this.right, range.right);
      long right;
      boolean rightOpen;
      if (rightCompare == 0) {
        right = this.right;
        rightOpen = this.rightOpen && range.rightOpen;
      } else {
        LongRange greater = rightCompare < 0 ? range : this;
        right = greater.right;
        rightOpen = greater.rightOpen;
      }

      return new LongRange(left, right, leftOpen, rightOpen);
    }
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (!(o instanceof LongRange)) {
      return false;
    } else {
      LongRange r = (LongRange) o;
      return this.leftOpen == r.leftOpen && this.rightOpen == r.rightOpen && this.left == r.left && this.right == r.right;
    }
  }

  public int hashCode() {
    return Long.hashCode(this.left) ^ Long.hashCode(this.right) ^ (this.leftOpen ? 1 : 0) ^ (this.rightOpen ? 2 : 0);
  }

  /**
   * Closed left ends sort before open ones at the same value, and open right ends before closed
   * ones, so [1,5) < [1,5] < (1,5]. A null argument throws NullPointerException.
   */
  public int compareTo(LongRange range) {
    int compare = Long.compare(this.left, range.left);
    if (compare == 0) {
      compare = compareEndpointType(this.leftOpen, range.leftOpen, false);
    }

    if (compare == 0) {
      compare = Long.compare(this.right, range.right);
      if (compare == 0) {
        compare = compareEndpointType(this.rightOpen, range.rightOpen, true);
      }
    }

    return compare;
  }

  /**
   * Returns 0 for matching flags. Otherwise the open end ranks higher on the left side and lower
   * on the right side, because the right flag flips the XOR.
   */
  private static int compareEndpointType(boolean range1Open, boolean range2Open, boolean right) {
    return range1Open == range2Open ? 0 : range1Open ^ right ? 1 : -1;
  }

  /**
   * A single point prints once, as [3]; otherwise the output looks like (1,5].
   */
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(this.leftOpen ? '(' : '[').append(this.left);
    if (this.left != this.right) {
      buf.append(',').append(this.right);
    }

    buf.append(this.rightOpen ? ')' : ']');
    return buf.toString();
  }
}
