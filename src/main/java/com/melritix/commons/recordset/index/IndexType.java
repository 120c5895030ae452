/*
 * Names the structures that can back an index: sorted or hashed.
 */
package com.melritix.commons.recordset.index;

public enum IndexType {
  SORTED,
  HASHED
}
