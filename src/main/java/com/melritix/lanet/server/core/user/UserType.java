/*
 * Four user kinds as plain constants with no extra state.
 */
package com.melritix.lanet.server.core.user;

public enum UserType {
  SRC_USER,
  DST_USER,
  SRC_OR_DST_USER,
  COMBINED_USER
}
