/*
 * Console driver that runs LinearInterpolatorIterator over two small series sampled at the same
 * eight timestamps (100 to 107). It logs every element the iterator yields.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.Log4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestLinearInterpolatorIterator {

  private static final Logger LOGGER = LogManager.getLogger();

  public static void main(String... args) {

    // Sends log output to the console so the logged elements are visible when this is run as a
    // main program.
    Log4jUtils.configureConsoleAppender();

    // First series: timestamps 100 to 107 paired with short values that are either 0 or 1.
    List<ImmutablePair<Long, Short>> errors = new ArrayList<>();
    errors.add(new ImmutablePair<Long, Short>(100L, (short) 1));
    errors.add(new ImmutablePair<Long, Short>(101L, (short) 1));
    errors.add(new ImmutablePair<Long, Short>(102L, (short) 0));
    errors.add(new ImmutablePair<Long, Short>(103L, (short) 0));
    errors.add(new ImmutablePair<Long, Short>(104L, (short) 1));
    errors.add(new ImmutablePair<Long, Short>(105L, (short) 1));
    errors.add(new ImmutablePair<Long, Short>(106L, (short) 0));
    errors.add(new ImmutablePair<Long, Short>(107L, (short) 1));

    // Second series: integer values on the same timestamps; non-zero values appear at 102, 103 and
    // 106.
    List<ImmutablePair<Long, Integer>> cpuData = new ArrayList<>();
    cpuData.add(new ImmutablePair<Long, Integer>(100L, 0));
    cpuData.add(new ImmutablePair<Long, Integer>(101L, 0));
    cpuData.add(new ImmutablePair<Long, Integer>(102L, 40));
    cpuData.add(new ImmutablePair<Long, Integer>(103L, 50));
    cpuData.add(new ImmutablePair<Long, Integer>(104L, 0));
    cpuData.add(new ImmutablePair<Long, Integer>(105L, 0));
    cpuData.add(new ImmutablePair<Long, Integer>(106L, 80));
    cpuData.add(new ImmutablePair<Long, Integer>(107L, 0));

    // The iterator takes the 0/1 series first and the integer series second. Each element it
    // yields is logged at info level until hasNext returns false.
    LinearInterpolatorIterator iterator = new LinearInterpolatorIterator(errors, cpuData);
    while (iterator.hasNext()) {
      LOGGER.info(iterator.next());
    }
  }
}
