/*
 * Sequence of Ints that hands out the current value, then increments it: by default 1, 2, 3.
 */
package com.melritix.drawbridge.io

class Counter(var _next: Int = 1) extends Sequence[Int] {
  def apply(): Int = {
    val end = _next
    _next += 1
    end
  }
}
