package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestHealthItem;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold.IpslaThreshold;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold.IpslaThresholderImpl;

import org.snmp4j.smi.OctetString;

/**
 * Helper class that manipulates data record fields and casts them to a specified format
 */
public class IpslaDataRecordHealthItemParser {

  private IpslaDataRecordHealthItemParser() {
    // static class private constructor
  }

  /**
   * Process error.
   *
   * @param dr      the dr
   * @param healthItem the health item
   * @return boolean
   * @throws InvalidDataException if data record is fake
   * @throws NoSuchFieldException if data record has one of fields not found
   */
  public static boolean processError(DataRecord dr, IpslaHealthItem healthItem) throws InvalidDataException, NoSuchFieldException {

    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(healthItem);

    boolean ignorStats = false;
    // The status is unboxed into the int parameter of isErrorIpslaCode, so a null field value
    // would throw NullPointerException.
    Integer statusCode = dr.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE);
    boolean error = IpslaDataRecordParserUtils.isErrorIpslaCode(statusCode);
    if (error) {
      healthItem.setErrorCount(healthItem.getErrorCount() + 1);
      ignorStats = true;
    }

    // True means this record was counted as an error, and its measurements should not feed the
    // statistics.
    return ignorStats;
  }

  /**
   * Process thresholds.
   *
   * @param thresholdItems  the threshold items
   * @param thresholdValues the threshold values
   * @param healthItem      the health item
   */
  public static void processThreshold(IpslaThresholderImpl[] thresholdItems, Float[] thresholdValues,
                                      IpslaHealthItem healthItem) {

    ValidationUtils.checkNull(thresholdItems);
    ValidationUtils.checkNull(thresholdValues);
    ValidationUtils.checkNull(healthItem);

    // If the two arrays differ in length, nothing is counted at all, neither pass nor warning.
    if (thresholdItems.length == thresholdValues.length) {
      IpslaThreshold combined = IpslaThreshold.PASS;
      // The first item whose result is not PASS decides the outcome and ends the loop, so later
      // items are never matched. Empty arrays count as a pass.
      for (int i = 0; i < thresholdItems.length; ++i) {
        IpslaThresholderImpl thresholdItem = thresholdItems[i];
        Float value = thresholdValues[i];
        IpslaThreshold threshold = thresholdItem.match(value);
        if (threshold != combined) {
          combined = threshold;
          break;
        }
      }
      // Any level other than PASS or WARNING leaves every count unchanged.
      switch (combined) {
        case PASS:
          healthItem.setPassCount(healthItem.getPassCount() + 1);
          break;
        case WARNING:
          healthItem.setWarningCount(healthItem.getWarningCount() + 1);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reads Destination address from data record
   * @param dr data record object with all fields of data as map (key, value)
   * @return destination address of IPSLA test
   * @throws InvalidDataException if data record is fake
   * @throws NoSuchFieldException if data record has one of fields not found
   */
  public static String extractDestinationAddress(DataRecord dr) throws InvalidDataException, NoSuchFieldException {
    ValidationUtils.checkNull(dr);
    if (dr.hasInfoElementId(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId())) {
      String destination = dr.readFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS);
      return parseIpAddressStringFromMibString(destination);
    }
    // A record without the target address field yields an empty string rather than an exception.
    return "";
  }

  /**
   * Reads a binary value encoded as an Octet String to a String instance containing the IP address
   * @param mibString the data as extracted from the data record
   * @return the translated data as IP address in dotted-decimal notation if the input string could be converted, or the input string otherwise
   */
  public static String parseIpAddressStringFromMibString(String mibString) {
    String ipAddressString = mibString;
    // mibString must not be null. An empty string is returned unchanged.
    if (!ipAddressString.isEmpty()) {
      if (ipAddressString.contains(":")) {
        try {
          OctetString os = OctetString.fromHexString(ipAddressString.trim(), ':');
          ipAddressString = new Ipv4Address(os.getValue()).format();
        } catch (Exception e) {
          // not a convertible hex string, keep the input as is
        }
      } else if (ipAddressString.length() == 4) {
        StringBuilder ipStringBuilder = new StringBuilder();
        for (char character : ipAddressString.toCharArray()) {
          int octet = 0xFF & character;
          if (ipStringBuilder.length() > 0) {
            ipStringBuilder.append(".");
          }
          ipStringBuilder.append(octet);
        }
        ipAddressString = ipStringBuilder.toString();
      }
    }
    return ipAddressString;
  }

  /**
   * Reads Destination address from data record and assigns it to health item object
   * @param dr data record object with all data as fields (key, value)
   * @param healthItem the health item that will get populated with destination address
   * @throws InvalidDataException if data record is fake
   * @throws NoSuchFieldException if data record has one of fields not found
   */
  public static void processDestinationAddress(DataRecord dr, IpslaTestHealthItem healthItem) throws InvalidDataException, NoSuchFieldException {
    ValidationUtils.checkNull(dr);
    ValidationUtils.checkNull(healthItem);

    String destination = extractDestinationAddress(dr);
    healthItem.setDestination(destination);
  }

}
