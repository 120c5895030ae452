/*
 * Mutable int holder used as a per-key counter value in maps.
 */
package com.melritix.lanet.server.core.tech.flow;

class Count {
  int count;
}
