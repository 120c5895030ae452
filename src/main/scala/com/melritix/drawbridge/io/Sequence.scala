/*
 * Zero-argument generator; map builds a new generator that pulls from this one and applies f to
 * each value.
 */
package com.melritix.drawbridge.io

trait Sequence[A] extends (() => A) {
  def map[B](f: A => B): Sequence[B] = new Sequence[B] {
    override def apply(): B = f(Sequence.this.apply())
  }
}
