package com.melritix.drawbridge.util

import scala.io.Source

/**
 * Parses Akka remote performance test output into tab-separated latency, message rate and cpu columns.
 * Lines that don't match the regex are reported as unmatched; blank lines are skipped.
 */
object ParseAkkaRemotePerfTestResults extends App {

  /**
   * The pattern must match the whole line; the leading number is captured but ignored, and commas
   * stay in the printed values.
   */
  val regex = """(\d+): latency: ([\d,\.]+) .*message rate: ([\d,]+) .*process cpu: ([\d,\.]+).*""".r

  Source.fromString(Results.results).getLines().foreach {
    case regex(_, latency, messageRate, cpu) =>
      println(s"$latency\t$messageRate\t$cpu")
    case u: String =>
      if (!u.trim.isEmpty) println(s"unmatched: $u")
  }

}

// Raw test output to be parsed
object Results {
  /**
   * With only a line break here, every line is blank and nothing is printed.
   */
  val results = """
"""
}
