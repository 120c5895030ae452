package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import net.jcip.annotations.Immutable;

/**
 * Represents a minimal immutable path of a field from the root node within a protobuffer message.
 */
@Immutable
public final class FieldPath {

  /**
   * A null parent marks a root node. Formatting walks the parents first, so the output reads from
   * root to leaf.
   */
  private final FieldPath parent;
  private final String fieldName;
  /**
   * A negative index means "no index". The overloads without an index pass -1, and format() then
   * leaves out the brackets.
   */
  private final int fieldIndex;

  private FieldPath(final FieldPath parent, final String fieldName, final int fieldIndex) {
    checkNull(fieldName);
    this.parent = parent;
    this.fieldName = fieldName;
    this.fieldIndex = fieldIndex;
  }

  /**
   * Returns a new field path with a root node from the given name.
   *
   * @param name The field name.
   *
   * @return A new field path object.
   */
  public static FieldPath forName(final String name) {
    return forName(name, -1);
  }

  /**
   * Returns a new field path with a root node from the given name and index.
   *
   * @param name The field name.
   * @param index The field index.
   *
   * @return A new field path object.
   */
  public static FieldPath forName(final String name, final int index) {
    return new FieldPath(null, name, index);
  }

  /**
   * Returns a new child field path node with the given name.
   *
   * @param name The child field name.
   *
   * @return A new field path object.
   */
  public FieldPath withChild(final String name) {
    return withChild(name, -1);
  }

  /**
   * Returns a new child field path node with the given name and index.
   *
   * @param name The child field name.
   * @param index The child field index.
   *
   * @return A new field path object.
   */
  public FieldPath withChild(final String name, final int index) {
    checkNull(name);
    return new FieldPath(this, name, index);
  }

  /**
   * Returns a new sibling field path with the same parent and name but the given index.
   *
   * @param index The sibling field index.
   *
   * @return A new field path object.
   */
  public FieldPath withIndex(final int index) {
    // This keeps the same parent and name, so on an indexed path the index is replaced rather than
    // a new level added.
    return new FieldPath(this.parent, this.fieldName, index);
  }

  /**
   * Formats this field path as a string a pretty format.
   *
   * @return A string representing this field path.
   */
  public String format() {
    final StringBuilder buf = new StringBuilder();
    format(buf);
    return buf.toString();
  }

  private void format(final StringBuilder buf) {
    checkNull(buf);
    if (parent != null) {
      parent.format(buf);
    }
    // The dot goes only between segments. For example, forName("a").withChild("b", 2) formats as
    // "a.b[2]".
    if (buf.length() > 0) {
      buf.append('.');
    }
    buf.append(fieldName);
    if (fieldIndex >= 0) {
      buf.append('[').append(fieldIndex).append(']');
    }
  }
}
