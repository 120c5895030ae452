/*
 * Starts GenerateLongGcPauses with TestConnectionStats' class name as its only argument.
 */
package com.melritix.drawbridge.transport

import com.melritix.commons.debug.GenerateLongGcPauses

/**
 * Runs [[TestConnectionStats]] through [[GenerateLongGcPauses]].
 */
object TestConnectionWithLongGc extends App {
  /**
   * A Scala object's runtime class name ends in '$'; trimming it leaves the plain name.
   */
  val className = TestConnectionStats.getClass.getName.takeWhile(_ != '$')
  GenerateLongGcPauses.main(Array(className): _*)
}
