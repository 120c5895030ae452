package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedNumber;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for fields whose values carry an in-band invalid marker.
 */
public class MedianetFlexFlowFieldValueHelper {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * @return a list of the {@link InfoElementId}s of all template fields whose value type is an
   * {@link InvalidFlexFlowFieldValue}.
   */
  public static List<InfoElementId> getMedianetFlexFlowFieldValueInfoElementIds() {

    List<InfoElementId> medianetInfoElementIds = new ArrayList<>();

    // A new manager is built and the "ALL" configuration is rescanned on every call. The result is
    // not cached.
    FlexFlowTemplateConfigurationManager fftcm = new FlexFlowTemplateConfigurationManager();
    FlexFlowTemplateConfiguration fftc = fftcm.getFlexFlowTemplateConfiguration("ALL");

    List<FlexFlowTemplateField> allFields = fftc.getFlexFlowTemplateFields();

    for (FlexFlowTemplateField field : allFields) {
      Class<?> returnType = field.getReturnType();
      // isAssignableFrom also matches classes implementing the interface, not only the interface
      // type itself.
      if (InvalidFlexFlowFieldValue.class.isAssignableFrom(returnType)) {
        InfoElementId infoElementId = field.getInfoElementId();
        medianetInfoElementIds.add(infoElementId);
      }
    }

    return medianetInfoElementIds;
  }

  /**
   * Returns true if the Number passed in is -1, or if it is an {@link UnsignedNumber} holding its
   * maximum signed value.
   *
   * @param value to test if we should ignore
   * @return boolean describing whether we should ignore this value (if it was invalid)
   */
  public static boolean isInvalid(Number value) {

    // Plain wrappers of any width holding -1 all widen to -1 here: -1L, -1, (short) -1 and (byte)
    // -1.
    if (value.longValue() == -1) {
      return true;
    }

    // Only unsigned types also treat their max signed value as invalid. A plain Integer.MAX_VALUE
    // returns false.
    if (value instanceof UnsignedNumber) {
      return ((UnsignedNumber) value).getMaxSignedValue() == value.longValue();
    }

    return false;
  }

  /**
   * Manual check that logs the verdict for -1 in each signed width and each unsigned wrapper.
   */
  public static void main(String... args) {

    Log4jUtils.configureConsoleAppender();

    List<Number> n = Arrays.asList(
        -1L,
        -1,
        (short) -1,
        (byte) -1,
        new UnsignedLong(-1L),
        new UnsignedInteger(-1),
        new UnsignedShort((short) -1),
        new UnsignedByte((byte) -1)
    );

    for (Number num : n) {
      if (isInvalid(num)) {
        LOGGER.info("num is invalid: " + num + ", " + num.getClass());
      } else {
        LOGGER.info("num is ok: " + num + ", " + num.getClass() + ", " + num.longValue());
      }
    }
  }
}
