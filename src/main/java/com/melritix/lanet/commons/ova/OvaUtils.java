package com.melritix.lanet.commons.ova;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.process.ProcessAccessUtils;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides convenience tools for platform configurations involving OVAs.
 */
public final class OvaUtils {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Runs "uname -r" once, on the first isInOva call, and caches the answer. A kernel release
   * containing "tinycore" means OVA. Any exception counts as not OVA.
   */
  private static final Supplier<Boolean> IS_IN_OVA = FunctionUtils.lazyCache(() -> {
    boolean result;
    try {
      String output = ProcessAccessUtils.execAndCapture("uname -r");
      result = output.contains("tinycore");
    } catch (Exception e) {
      result = false;
    }
    LOGGER.info("is in ova = " + result);
    return result;
  });

  private OvaUtils() {
  }

  /**
   * Returns whether or not current platform is running on an OVA VM.
   */
  public static boolean isInOva() {
    return IS_IN_OVA.get();
  }
}
