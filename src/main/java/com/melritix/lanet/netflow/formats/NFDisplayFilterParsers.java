/*
 * Validates and parses the text typed into netflow display filter fields, such as
 * whitespace-separated numbers and numeric ranges, country codes, and IPv4, IPv6 and MAC addresses
 * and ranges, into lists of range or value objects. It also formats filter models back into
 * readable strings. Each value kind has one private worker that takes an optional output list. The
 * public validate method passes null so it only checks the text. The public parse method passes a
 * fresh list and turns a false result into a null return. The only shared state is the static
 * final parser-validators, so calls need no instance and no particular order.
 */
package com.melritix.lanet.netflow.formats;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.lang.UnsignedIntRange;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.OutOfBoundsException;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.commons.netflow.formats.CountryValidator;
import com.melritix.lanet.commons.netflow.formats.LongTypeStringParserValidator;
import com.melritix.lanet.commons.netflow.formats.NFDisplayFilterValueRegex;
import com.melritix.lanet.netflow.filters.display.components.model.AbstractNFThresholdFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchingFilter;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ValuesFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, and nothing here is written after class initialisation.
 */
public class NFDisplayFilterParsers {
	private static final Logger LOGGER = LogManager.getLogger();
		
	/**
	 * The byte argument matches the width of the value each validator stands for: 16 for shorts,
	 * 32 for ints, 12 for VLAN ids and 20 for flow labels. The signed flag decides whether
	 * negative text is accepted. The range workers below read getStart() and getEnd() from these
	 * validators to make sure the parsed values fit their target type.
	 */
	private static final LongTypeStringParserValidator unsignedShortParserValidator = LongTypeStringParserValidator.newInstance((byte)16, false);
	private static final LongTypeStringParserValidator signedShortParserValidator = LongTypeStringParserValidator.newInstance((byte)16, true);
	private static final LongTypeStringParserValidator unsignedIntegerParserValidator = LongTypeStringParserValidator.newInstance((byte)32, false);
	private static final LongTypeStringParserValidator signedIntegerParserValidator = LongTypeStringParserValidator.newInstance((byte)32, true);
	/**
	 * Uses 63 rather than 64, so a parsed value still fits in a non-negative Java long.
	 */
	private static final LongTypeStringParserValidator unsignedLongParserValidator = LongTypeStringParserValidator.newInstance((byte)63, false);
	private static final LongTypeStringParserValidator ipv6FlowLabelParserValidator = LongTypeStringParserValidator.newInstance((byte)20, false);
	private static final LongTypeStringParserValidator vlanIdParserValidator = LongTypeStringParserValidator.newInstance((byte)12, false);
	
	/**
	 * Narrows the long returned by the validator to int. Bad text comes back as
	 * NumberFormatException or OutOfBoundsException rather than as false or null, unlike the list
	 * methods below.
	 */
	public static int parseUnsignedShort(String value) throws java.lang.NumberFormatException, OutOfBoundsException {
		return (int)unsignedShortParserValidator.parseValue(value);
	}

  /**
   * The parsed value is narrowed to short, which only works because the validator's range is small
   * enough to fit.
   */
  public static short parseVlanIdValue(String value) throws java.lang.NumberFormatException, OutOfBoundsException {
    return (short)vlanIdParserValidator.parseValue(value);
  }

	public static int parseIpv6FlowLabelValue(String value) throws java.lang.NumberFormatException, OutOfBoundsException {
		return (int)ipv6FlowLabelParserValidator.parseValue(value);
	}
	
	public static long parseUnsignedInteger(String value) throws java.lang.NumberFormatException, OutOfBoundsException {
		return unsignedIntegerParserValidator.parseValue(value);
	}
	
	/**
	 * Validates a String spanning a list of unsigned short values or range values.
	 * 
	 * Each normal value consists of one int string, which can optionally have whitespace padding.
	 * All values are of type unsigned short.
	 * 
	 * Each range value consists of two int strings separated by a hyphen '-', which can optionally have whitespace padding.
	 * All values are of type unsigned short.
	 * 
	 * Example char sequences:
	 *   123
	 *   123 456 789
	 *   123 456-1123 457 2020-2112 458
	 *   456-1123 457 2020-2112 2112
	 */
	private static boolean validateUnsignedShortRangeString(LongTypeStringParserValidator parserValidator, String valuesString, List<UnsignedShortRange> valuesList) {
		// Rejects a validator whose span does not fit 0..65535. That would be a programming error,
		// not bad input, so it throws instead of returning false.
		ValidationUtils.checkNull(parserValidator);		
		if (parserValidator.getStart() < 0 || parserValidator.getEnd() > 65535) {
			throw new IllegalArgumentException("parserValidator supports values outside the range of an unsigned short value");
		}
		
		ValidationUtils.checkNull(valuesString);		
		// Runs of spaces are collapsed first, so splitting on whitespace runs yields one token per
		// value or range.
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		// The caller's list is emptied up front, so a reused list never mixes old and new entries.
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		// Blank input skips the loop and returns true, and parse callers then get an empty list
		// rather than null.
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					Matcher patternMatcher = NFDisplayFilterValueRegex.UNSIGNED_SHORT_RANGES_VALUE_STRING_FORMAT.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					// For unsigned values a hyphen can only be the range separator. For example,
					// "1000-2000" splits into "1000" and "2000".
					if ((part.indexOf("-") > -1)) {
						String [] rangeParts = part.split("-");
						// Any split other than two pieces, such as "1-2-3", marks the whole string
						// invalid.
						if (rangeParts.length != 2) {
							foundInvalidMatch = true;
							break;							
						}
						int [] rangePartsValues = new int[rangeParts.length];
						rangePartsValues[0] = (int)parserValidator.parseValue(rangeParts[0]);
						rangePartsValues[1] = (int)parserValidator.parseValue(rangeParts[1]);
						// The end must be strictly greater than the start, so "5-5" and
						// "2000-1000" are both rejected, while a single value such as "5" is
						// stored as a one-value range.
						if (rangePartsValues[1] <= rangePartsValues[0]) {
							foundInvalidMatch = true;
							break;							
						}
						if (valuesList != null) {
							valuesList.add(new UnsignedShortRange(rangePartsValues[0], rangePartsValues[1]));
						}
					} else {
						// Guards against an empty token. A parse failure throws out of the loop
						// and is turned into an invalid result by the catches below.
						if (!"".equals(part)) {
							int value = (int)parserValidator.parseValue(part);
							if (valuesList != null) {
								valuesList.add(new UnsignedShortRange(value));
							}
						}
					}
				}
			}
			catch (java.lang.NumberFormatException nfe) {
				// Number and bounds errors end the loop at the first bad token. The result is the
				// same as a regex mismatch.
				foundInvalidMatch = true;
			}
			catch (OutOfBoundsException nbe) {
				foundInvalidMatch = true;
			}			
			// Entries added before the failing token are discarded, so callers never see a partial
			// list. For example, "80 90-10" leaves the list empty.
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}
	
	/**
	 * Only checks the text. The null list means no ranges are built.
	 */
	public static boolean validateUnsignedShortRangeString(String valuesString) {
		return validateUnsignedShortRangeString(unsignedShortParserValidator, valuesString, null);
    }
	
	/**
	 * Returns null for invalid text and an empty list for blank text, so callers must tell these
	 * two cases apart.
	 */
	public static List<UnsignedShortRange> parseUnsignedShortRangeStringToList(String valuesString) {
		List<UnsignedShortRange> result = new ArrayList<UnsignedShortRange>();
		if (validateUnsignedShortRangeString(unsignedShortParserValidator, valuesString, result) == false) {
			result = null;
		}
		return result;
    }	
	
	private static boolean validateShortRangeString(LongTypeStringParserValidator parserValidator, String valuesString, List<ShortRange> valuesList) {
		ValidationUtils.checkNull(parserValidator);
		// Accepts only validators whose span fits a signed short. The VLAN validator passes this
		// check as well as the signed-short one.
		if (parserValidator.getStart() < -32768|| parserValidator.getEnd() > 32767) {
			throw new IllegalArgumentException("parserValidator supports values outside the range of a signed short value");
		}

		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					Matcher patternMatcher = NFDisplayFilterValueRegex.SIGNED_SHORT_RANGES_VALUE_STRING_FORMAT.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					// Here a hyphen is both a minus sign and the range separator. String.split
					// drops trailing empty strings but keeps leading ones, and the number of
					// pieces tells the cases apart.
					if ((part.indexOf("-") > -1)) {
						String [] rangeParts = part.split("-");
						if (rangeParts.length < 1 || rangeParts.length > 4) {
							foundInvalidMatch = true;
							break;							
						}
						
						// "-5" splits into "" and "5", so it is a single negative value and the
						// whole token is parsed with its sign.
						if (rangeParts.length == 2 && "".equals(rangeParts[0])) {
							short value = (short)parserValidator.parseValue(part);
							if (valuesList != null) {
								valuesList.add(new ShortRange(value));
							}
						} else {
							short [] rangePartsValues = new short[2];
							if (rangeParts.length == 2) {
								rangePartsValues[0] = (short)parserValidator.parseValue(rangeParts[0]);
								rangePartsValues[1] = (short)parserValidator.parseValue(rangeParts[1]);
							}
							else if (rangeParts.length == 3) {
								// Three pieces come from a negative start. For example, "-3-7"
								// splits into "", "3" and "7", which gives the range -3..7.
								rangePartsValues[0] = (short)parserValidator.parseValue("-" + rangeParts[1]);
								rangePartsValues[1] = (short)parserValidator.parseValue(rangeParts[2]);
							}
							else if (rangeParts.length == 4) {
								// Four pieces come from two negative ends. For example, "-7--3"
								// splits into "", "7", "" and "3", which gives the range -7..-3.
								rangePartsValues[0] = (short)parserValidator.parseValue("-" + rangeParts[1]);
								rangePartsValues[1] = (short)parserValidator.parseValue("-" + rangeParts[3]);
							}
							// Unlike the unsigned workers, equal ends are accepted here. "4-4"
							// becomes a range, and only a descending pair such as "7-3" is
							// rejected.
							if (rangePartsValues[1] < rangePartsValues[0]) {
								foundInvalidMatch = true;
								break;
							}
							if (valuesList != null) {
								valuesList.add(new ShortRange(rangePartsValues[0], rangePartsValues[1]));
							}
						}
					} else {
						if (!"".equals(part)) {
							short value = (short)parserValidator.parseValue(part);
							if (valuesList != null) {
								valuesList.add(new ShortRange(value));
							}
						}
					}
				}
			}
			catch (java.lang.NumberFormatException nfe) {
				foundInvalidMatch = true;
			}
			catch (OutOfBoundsException nbe) {
				foundInvalidMatch = true;
			}			
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}
	
	public static boolean validateShortRangeString(String valuesString) {
		return validateShortRangeString(signedShortParserValidator, valuesString, null);
    }
	
  /**
   * VLAN ids reuse the signed-short worker with the VLAN validator, so the regex allows a sign,
   * but values outside that validator's bounds fail.
   */
  public static boolean validateVlanIdRangeString(String valuesString) {
    return validateShortRangeString(vlanIdParserValidator, valuesString, null);
  }
  
	/**
	 * Each whitespace-separated token must be a country code accepted by CountryValidator after
	 * upper-casing. The first bad token empties the list and returns false at once.
	 */
	public static boolean validateCountryString(String valuesString, List<String> valuesList) {
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);			
			for (String part : partsList) {
                // The upper-cased form is both the one validated and the one stored, so "us de"
                // yields "US" and "DE".
                String upperCasePart = part.toUpperCase();
				if (CountryValidator.isValidCode(upperCasePart) == false) {
					if (valuesList != null) {
						valuesList.clear();
					}
					return false;
				}
				if (valuesList != null) {
					valuesList.add(upperCasePart);
				}								
			}
		}
		return true;
	}
	
	/**
	 * Returns null when any code is invalid and an empty list for blank input.
	 */
	public static List<String> parseCountriesStringToList(String valuesString) {
		ValidationUtils.checkNull(valuesString);
    List<String> result = new ArrayList<String>();
    if (validateCountryString(valuesString, result) == false) {
    	result = null;
		}
		return result;		
	}	
	
	/**
	 * Same contract as the unsigned-short parser: null on invalid text, an empty list on blank
	 * text.
	 */
	public static List<ShortRange> parseShortRangeStringToList(String valuesString) {
		List<ShortRange> result = new ArrayList<ShortRange>();
		if (validateShortRangeString(signedShortParserValidator, valuesString, result) == false) {
			result = null;
		}
		return result;
    }	
  
  /**
   * Builds ShortRange entries limited by the VLAN validator's bounds.
   */
  public static List<ShortRange> parseVlanIdRangeStringToList(String valuesString) {
    List<ShortRange> result = new ArrayList<ShortRange>();
    if (validateShortRangeString(vlanIdParserValidator, valuesString, result) == false) {
      result = null;
    }
    return result;
  }
	
	/**
	 * Signed int counterpart of the short worker. The same hyphen rules apply, and equal ends are
	 * allowed. The bounds check keeps values within int, so the casts below cannot lose digits.
	 */
	private static boolean validateIntegerRangeString(LongTypeStringParserValidator parserValidator, String valuesString, List<IntegerRange> valuesList) {
		ValidationUtils.checkNull(parserValidator);
		if (parserValidator.getStart() < -2147483648 || parserValidator.getEnd() > 2147483647) {
			throw new IllegalArgumentException("parserValidator supports values outside the range of an signed integer value");
		}
		
		ValidationUtils.checkNull(valuesString);
		valuesString = NFResources.removeExcessSpaces(valuesString);

		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					Matcher patternMatcher = NFDisplayFilterValueRegex.SIGNED_INTEGER_RANGES_VALUE_STRING_FORMAT.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					// Splitting works as in the short worker. For example, "-10--2" gives four
					// pieces and the range -10..-2.
					if ((part.indexOf("-") > -1)) {
						String [] rangeParts = part.split("-");
						if (rangeParts.length < 1 || rangeParts.length > 4) {
							foundInvalidMatch = true;
							break;							
						}
						
						if (rangeParts.length == 2 && "".equals(rangeParts[0])) {
							int value = (int)parserValidator.parseValue(part);
							if (valuesList != null) {
								valuesList.add(new IntegerRange(value));
							}
						} else {
							int [] rangePartsValues = new int[2];
							if (rangeParts.length == 2) {
								rangePartsValues[0] = (int)parserValidator.parseValue(rangeParts[0]);
								rangePartsValues[1] = (int)parserValidator.parseValue(rangeParts[1]);
							}
							else if (rangeParts.length == 3) {
								rangePartsValues[0] = (int)parserValidator.parseValue("-" + rangeParts[1]);
								rangePartsValues[1] = (int)parserValidator.parseValue(rangeParts[2]);
							}
							else if (rangeParts.length == 4) {
								rangePartsValues[0] = (int)parserValidator.parseValue("-" + rangeParts[1]);
								rangePartsValues[1] = (int)parserValidator.parseValue("-" + rangeParts[3]);
							}
							if (rangePartsValues[1] < rangePartsValues[0]) {
								foundInvalidMatch = true;
								break;							
							}
							if (valuesList != null) {
								valuesList.add(new IntegerRange(rangePartsValues[0], rangePartsValues[1]));
							}
						}
					} else {
						if (!"".equals(part)) {
							int value = (int)parserValidator.parseValue(part);
							if (valuesList != null) {
								valuesList.add(new IntegerRange(value));								
							}
						}
					}
				}
			}
			catch (java.lang.NumberFormatException nfe) {
				foundInvalidMatch = true;
			}
			catch (OutOfBoundsException oobe) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}		
		return foundInvalidMatch == false;
	}
	
	public static boolean validateIntegerRangeString(String valuesString) {
		return validateIntegerRangeString(signedIntegerParserValidator, valuesString, null);
    }
	
	/**
	 * Values are kept as long, because unsigned 32-bit numbers up to 4294967295 do not fit in an
	 * int.
	 */
	private static boolean validateUnsignedIntRangeString(LongTypeStringParserValidator parserValidator, String valuesString, List<UnsignedIntRange> valuesList) {
		ValidationUtils.checkNull(parserValidator);		
		if (parserValidator.getStart() < 0 || parserValidator.getEnd() > 4294967295L) {
			throw new IllegalArgumentException("parserValidator supports values outside the range of an unsigned integer value");
		}
		
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					Matcher patternMatcher = NFDisplayFilterValueRegex.UNSIGNED_INTEGER_RANGES_VALUE_STRING_FORMAT.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					if ((part.indexOf("-") > -1)) {
						String [] rangeParts = part.split("-");
						if (rangeParts.length != 2) {
							foundInvalidMatch = true;
							break;							
						}
						long [] rangePartsValues = new long[rangeParts.length];
						rangePartsValues[0] = parserValidator.parseValue(rangeParts[0]);
						rangePartsValues[1] = parserValidator.parseValue(rangeParts[1]);
						// As in the unsigned-short worker, the end must exceed the start, so "7-7"
						// is invalid.
						if (rangePartsValues[1] <= rangePartsValues[0]) {
							foundInvalidMatch = true;
							break;							
						}
						if (valuesList != null) {
							valuesList.add(new UnsignedIntRange(rangePartsValues[0], rangePartsValues[1]));
						}
					} else {
						if (!"".equals(part)) {
							long value = parserValidator.parseValue(part);							
							if (valuesList != null) {
								valuesList.add(new UnsignedIntRange(value));
							}
						}
					}
				}
			}
			catch (java.lang.NumberFormatException nfe) {
				foundInvalidMatch = true;
			}
			catch (OutOfBoundsException nbe) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}
	
	public static boolean validateUnsignedIntRangeString(String valuesString) {
		return validateUnsignedIntRangeString(unsignedIntegerParserValidator, valuesString, null);
    }
	
	/**
	 * Accepts single values only, not ranges. Each token must match the unsigned long number
	 * pattern before it is parsed.
	 */
	private static boolean validateUnsignedLongValuesString(LongTypeStringParserValidator parserValidator, String valuesString, List<Long> valuesList) {
		ValidationUtils.checkNull(parserValidator);		
		if (parserValidator.getStart() < 0 || parserValidator.getEnd() > Long.MAX_VALUE) {
			throw new IllegalArgumentException("parserValidator supports values outside the range of an unsigned integer value");
		}
		
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					// No hyphen handling is done here, so "1-5" fails the regex unless that
					// pattern admits it.
					Matcher patternMatcher = NFDisplayFilterValueRegex.UNSIGNED_LONG_NUMBER_FORMAT.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					if (!"".equals(part)) {
						long value = parserValidator.parseValue(part);							
						if (valuesList != null) {
							valuesList.add(value);
						}
					}
				}
			}
			catch (java.lang.NumberFormatException nfe) {
				foundInvalidMatch = true;
			}
			catch (OutOfBoundsException nbe) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}

	/**
	 * Flow labels go through the signed int worker but with the flow-label validator, so its
	 * bounds limit each value.
	 */
	public static boolean validateIpv6FlowLabelRangeString(String valuesString) {
		return validateIntegerRangeString(ipv6FlowLabelParserValidator, valuesString, null);
    }
	
	public static List<IntegerRange> parseIntRangeStringToList(String valuesString) {
		List<IntegerRange> result = new ArrayList<IntegerRange>();
		if (validateIntegerRangeString(signedIntegerParserValidator, valuesString, result) == false) {
			result = null;
		}
		return result;
    }

	public static List<UnsignedIntRange> parseUnsignedIntRangeStringToList(String valuesString) {
		List<UnsignedIntRange> result = new ArrayList<UnsignedIntRange>();
		if (validateUnsignedIntRangeString(unsignedIntegerParserValidator, valuesString, result) == false) {
			result = null;
		}
		return result;
    }
	
	/**
	 * Returns IntegerRange entries whose values are limited by the flow-label validator.
	 */
	public static List<IntegerRange> parseIpv6FlowLabelStringToList(String valuesString) {
		List<IntegerRange> result = new ArrayList<IntegerRange>();
		if (validateIntegerRangeString(ipv6FlowLabelParserValidator, valuesString, result) == false) {
			result = null;
		}
		return result;
    }
	
	/**
	 * Same null-on-invalid contract as the other parsers, but it returns directly instead of
	 * assigning null.
	 */
	public static List<Long> parseUnsignedLongValuesStringToList(String valuesString) {
		List<Long> result = new ArrayList<Long>();
		if (validateUnsignedLongValuesString(unsignedLongParserValidator, valuesString, result) == false) {
			return null;
		}
		return result;
	}
	
    /**
     * Each token must first match the IPv4 value pattern. Then a hyphen token is parsed as a
     * start-end pair, and any other token goes to IpUtils.
     */
    private static boolean validateIpv4AddressRangeString(String valuesString, List<IpAddressRange> valuesList) {				
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					// The pattern check comes first, so malformed tokens are rejected before any
					// address parsing is tried.
					Matcher patternMatcher = NFDisplayFilterValueRegex.IPV4_VALUE_STRING_PATTERN.matcher(part);
					if (patternMatcher.matches() == false) {			
						foundInvalidMatch = true;
						break;
					}
					
					if ((part.indexOf("-") > -1)) {
						String [] rangeParts = part.split("-");
						if (rangeParts.length !=2) {
							foundInvalidMatch = true;
							break;							
						}
						Ipv4Address [] rangePartsValues = new Ipv4Address[rangeParts.length];
						rangePartsValues[0] = Ipv4Address.parse(rangeParts[0]);
						rangePartsValues[1] = Ipv4Address.parse(rangeParts[1]);							
						// Only a descending pair is rejected. A range whose start equals its end,
						// such as the same address on both sides, is accepted.
						if (rangePartsValues[1].compareTo(rangePartsValues[0]) < 0) {
							foundInvalidMatch = true;
							break;							
						}
						if (valuesList != null) {
							valuesList.add(IpAddressRange.newIpRangeInstance(rangePartsValues[0], rangePartsValues[1]));
						}
					} else {
						if (!"".equals(part)) {
							// Tokens without a hyphen are turned into an IpAddressRange by
							// IpUtils, which decides what forms it accepts.
							IpAddressRange value = IpUtils.parseIpv4AddressRangeStringToValue(part);
							if (valuesList != null) {
								valuesList.add(value);
							}
						}
					}
				}
			}
			catch (com.melritix.commons.ex.ParseException pe) {
				foundInvalidMatch = true;
			}
			catch (IllegalArgumentException iae) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}

	public static boolean validateIpv4AddressRangeString(String valuesString) {
		return validateIpv4AddressRangeString(valuesString, null);	
	}
	
	public static List<IpAddressRange> parseIpv4AddressRangeStringToList(String valuesString) {
		ValidationUtils.checkNull(valuesString);
		List<IpAddressRange> result = new ArrayList<IpAddressRange>();
		if (validateIpv4AddressRangeString(valuesString, result) == false) {
			result = null;
		}
		return result;				
	}
	
	/**
	 * Derives a String representation of an IPV6 values list.
	 */	
	public static String parseIpv6ValuesListToString(List<IpAddressRange> valuesList, String delimiter, Ipv6Address.FormatStyle formatStyle) {
		// Null checks come first, and an empty list yields an empty string.
		ValidationUtils.checkNull(valuesList);				
		ValidationUtils.checkNull(delimiter);
		ValidationUtils.checkNull(formatStyle);
		
		StringBuilder result = new StringBuilder();
		for (IpAddressRange value : valuesList) {
			// A delimiter is added only after something has been written. If the first value
			// formats as an empty string, no delimiter goes before the second value.
			if (result.length() > 0) {
				result.append(delimiter);
			}
			result.append(value.format(formatStyle));
		}
		return result.toString();
	}
	
	/**
	 * Derives a String representation of an MAC values list.
	 */	
	public static String parseMacAddressValuesListToString(List<MacAddressRange> valuesList, String delimiter, MacAddress.Format formatStyle) {
		ValidationUtils.checkNull(valuesList);				
		ValidationUtils.checkNull(delimiter);
		ValidationUtils.checkNull(formatStyle);
		
		StringBuilder result = new StringBuilder();
		for (MacAddressRange value : valuesList) {
			if (result.length() > 0) {
				result.append(delimiter);
			}			
			result.append(value.format(formatStyle));
		}
		return result.toString();
	}	
	
	/**
	 * Derives a String from a values list.
	 */	
	public static String parseValuesListToString(List<?> valuesList, String delimiter) {
		ValidationUtils.checkNull(valuesList);				
		ValidationUtils.checkNull(delimiter);
		
		// Joins the elements' toString() values. For example, [80, 443] with ", " gives "80, 443".
		StringBuilder result = new StringBuilder();
		for (Object value : valuesList) {
			if (result.length() > 0) {
				result.append(delimiter);
			}
			
			// A null element throws NullPointerException here, because nothing filters nulls out.
			result.append(value.toString());
		}
		return result.toString();
	}
	
	public static boolean validateIpv4TextFieldCharacters(String text) {
		// String.matches needs the whole text to match and compiles the regex text on each call.
		// Null text throws NullPointerException, because no null check comes first.
		return text.matches(NFDisplayFilterValueRegex.IPV4_TEXT_FIELD_CHARACTERS.toString());
	}
	
	public static boolean validateIpv6TextFieldCharacters(String text) {
		return text.matches(NFDisplayFilterValueRegex.IPV6_TEXT_FIELD_CHARACTERS.toString());
	}
	
	public static boolean validateMacAddressTextFieldCharacters(String text) {
		return text.matches(NFDisplayFilterValueRegex.MAC_ADDRESS_TEXT_FIELD_CHARACTERS.toString());
	}
	
	public static boolean validateNumberRangeStringCharacters(String text) {
		ValidationUtils.checkNull(text);
		// Unlike the three methods above, this one checks for null before matching.
		return text.matches(NFDisplayFilterValueRegex.NUMERIC_RANGE_TEXT_FIELD_CHARACTERS.toString());
	}
	
	public static boolean validateAlphaRangeStringCharacters(String text) {
		ValidationUtils.checkNull(text);
		return text.matches(NFDisplayFilterValueRegex.ALPHA_TEXT_FIELD_CHARACTERS.toString());
	}
	
	public static boolean validateUserNameStringCharacters(String text) {
		ValidationUtils.checkNull(text);
		return true;
	}
	
    /**
     * IPv6 tokens are not checked against a regex first. Each one is handed straight to IpUtils,
     * and a null result or any parse error invalidates the whole string.
     */
    private static boolean validateIpv6AddressRangeString(String valuesString, List<IpAddressRange> valuesList) {				
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
					// This calls IpUtils.parseIpv6AddressRangeStringToValue, not the method of the
					// same name in this class, so changes to that method do not affect this
					// worker.
					IpAddressRange ipAddressRange = IpUtils.parseIpv6AddressRangeStringToValue(part);
					if (ipAddressRange == null) {
						foundInvalidMatch = true;
						break;
					}
					if (valuesList != null) {
						valuesList.add(ipAddressRange);
					}
				}
			}
			catch (com.melritix.commons.ex.ParseException pe) {
				foundInvalidMatch = true;
			}
			catch (IllegalArgumentException iae) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}

	public static boolean validateIpv6AddressRangeString(String valuesString) {
		return validateIpv6AddressRangeString(valuesString, null);	
	}
	
	public static List<IpAddressRange> parseIpv6AddressRangeStringToList(String valuesString) {
		ValidationUtils.checkNull(valuesString);
		List<IpAddressRange> result = new ArrayList<IpAddressRange>();
		if (validateIpv6AddressRangeString(valuesString, result) == false) {
			result = null;
		}
		return result;				
	}
	
	/**
	 * Parses a single IPV6 value which may be an address, a start-end range or an address/mask subnet.
	 */
	public static IpAddressRange parseIpv6AddressRangeStringToValue(String valueString) throws com.melritix.commons.ex.ParseException {
		// Empty input is rejected by the utility before any hyphen or slash is inspected.
		ValidationUtils.checkEmptyString(valueString);
		IpAddressRange result = null;
		int charPos = valueString.indexOf("-");
		// A range is only tried when exactly one hyphen is present. Text with two hyphens falls
		// through to the subnet or plain-address branches.
		if (charPos > -1 && valueString.indexOf("-", charPos + 1) == -1) {
			String [] rangeParts = valueString.split("-");
			if (rangeParts.length == 2) {
				Ipv6Address [] rangePartsValues = new Ipv6Address[rangeParts.length];
				rangePartsValues[0] = Ipv6Address.parse(rangeParts[0]);
				rangePartsValues[1] = Ipv6Address.parse(rangeParts[1]);
				// A descending pair leaves result null, which becomes the generic ParseException
				// at the end.
				if (rangePartsValues[1].compareTo(rangePartsValues[0]) >= 0) {
					result = IpAddressRange.newIpRangeInstance(rangePartsValues[0], rangePartsValues[1]);
				}
			}
		} else if (valueString.indexOf("/") > -1) {
			// A split into anything other than two pieces, such as "a/b/c", leaves result null and
			// fails below.
			String [] rangeParts = valueString.split("/");
			if (rangeParts.length == 2) {
				try {
					IpAddress ipAddress = Ipv6Address.parse(rangeParts[0]);
					int maskBits = Integer.parseInt(rangeParts[1]);
					// The mask must lie between 0 and the address's maximum bit count. For
					// example, "addr/64" is accepted for an IPv6 address, and a mask of 200
					// throws.
					if (maskBits < 0 || maskBits > ipAddress.getMaxBits()) {
						throw new com.melritix.commons.ex.ParseException("Subnet mask value is out of range: " + maskBits);
					}
					result = IpAddressRange.newIpSubnetInstance(ipAddress, (short)maskBits);
				}
				catch (java.lang.NumberFormatException nfe) {
					// Text after the slash that is not a number is reported as ParseException, so
					// callers only need to handle one checked exception type.
					throw new com.melritix.commons.ex.ParseException("Subnet mask could not be parsed: " + rangeParts[1]);
				}
			}
		} else {
			// With no hyphen and no slash, the whole text is parsed as one address and wrapped as
			// a single-address range.
			IpAddress ipAddress = Ipv6Address.parse(valueString);
			result = IpAddressRange.newIpAddressInstance(ipAddress);
		}
		// Every path that did not build a result ends here, so this method never returns null.
		if (result == null) {
			throw new com.melritix.commons.ex.ParseException("failed to parse ipv6 address");
		}
		return result;
	}
	
	/**
	 * MAC Address
	 */
	
	private static boolean validateMacAddressRangeString(String valuesString, List<MacAddressRange> valuesList) {				
		// Same loop shape as the IPv6 worker, but each token goes to MacAddressRange.parse through
		// parseMacAddressRangeStringToValue.
		ValidationUtils.checkNull(valuesString);		
		valuesString = NFResources.removeExcessSpaces(valuesString);
		
		if (valuesList != null) {
			valuesList.clear();
		}

		boolean foundInvalidMatch = false;
		if ("".equals(valuesString) == false) {
			String [] parts = valuesString.split("(\\s{1,})");
			List<String> partsList = Arrays.asList(parts);
			
			try {
				for (String part : partsList) {
						MacAddressRange macAddressRange = parseMacAddressRangeStringToValue(part);
						// A null from the parser is treated the same as a thrown parse error.
						if (macAddressRange == null) {
						foundInvalidMatch = true;
						break;
					}
					if (valuesList != null) {
							valuesList.add(macAddressRange);
					}
				}
			}
			catch (com.melritix.commons.ex.ParseException pe) {
				foundInvalidMatch = true;
			}
			catch (IllegalArgumentException iae) {
				foundInvalidMatch = true;
			}
			if (foundInvalidMatch == true && valuesList != null) {
				valuesList.clear();
			}
		}
		return foundInvalidMatch == false;
	}

	public static boolean validateMacAddressRangeString(String valuesString) {
		return validateMacAddressRangeString(valuesString, null);	
	}
	
	public static List<MacAddressRange> parseMacAddressRangeStringToList(String valuesString) {
		ValidationUtils.checkNull(valuesString);
		List<MacAddressRange> result = new ArrayList<MacAddressRange>();
		if (validateMacAddressRangeString(valuesString, result) == false) {
			result = null;
		}
		return result;				
	}	
	
	public static MacAddressRange parseMacAddressRangeStringToValue(String valueString) throws com.melritix.commons.ex.ParseException {
		// All MAC token syntax is defined by MacAddressRange.parse, and its ParseException passes
		// straight to the caller.
		return MacAddressRange.parse(valueString);
	}
	
	public static String getCombinedSourceDestinationDisplayString(String sourceFilterDisplayString, String destinationFilterDisplayString, String delimiter) {
		ValidationUtils.checkNull(sourceFilterDisplayString);
		ValidationUtils.checkNull(destinationFilterDisplayString);
		ValidationUtils.checkNull(delimiter);		
		String sourceString = sourceFilterDisplayString.trim();
		String destinationString = destinationFilterDisplayString.trim();		
		// Both sides are trimmed, and the delimiter is placed only when both sides are non-empty.
		// For example, " A " and "" give "A", while "A" and "B" with " / " give "A / B".
		return sourceString + ((sourceString.length() > 0 && destinationString.length() > 0) ? delimiter : "") + destinationString;		
	}

	public static String getEntryString(String filterTypeName, ValuesFilter<?> valuesFilter) {
		ValidationUtils.checkNull(valuesFilter);
		// Gives "name=values" when a type name is given, and just the values string when the name
		// is null or empty.
		String result = valuesFilter.getValuesDisplayString();
		if (filterTypeName != null && "".equals(filterTypeName) == false) {
			result = filterTypeName  + "=" + result;
		}
		return (result.toString());
	}	
	
	public static String getEntryString(String filterTypeName, SourceDestinationMatchingFilter<?> sourceDestinationFilter) {
		ValidationUtils.checkNull(sourceDestinationFilter);
		SourceDestinationMatchType matchType = sourceDestinationFilter.getMatchType();
		String result;
		// Each match type has its own format string, and the number of arguments passed must match
		// the placeholders in that string.
		switch (matchType) {
		case ANY:
			result = String.format(matchType.getFormatString(), sourceDestinationFilter.getMatchTypes().getDescription(matchType));
			break;
		case SOURCE_OR_DESTINATION:
			result = String.format(matchType.getFormatString(), sourceDestinationFilter.getCombinedSourceDestinationDisplayString());
			break;
		case SOURCE:
			result = String.format(matchType.getFormatString(), sourceDestinationFilter.getSourceValuesDisplayString());
			break;
		case DESTINATION:
			result = String.format(matchType.getFormatString(), sourceDestinationFilter.getDestinationValuesDisplayString());
			break;
		case SOURCE_AND_DESTINATION:
			result = String.format(matchType.getFormatString(), sourceDestinationFilter.getSourceValuesDisplayString(), sourceDestinationFilter.getDestinationValuesDisplayString());
			break;
		case SOURCE_AND_DESTINATION_BIDIRECTIONAL:
			// The bidirectional format gets four arguments: source then destination, followed by
			// destination then source, so both directions are spelled out.
			result = String.format(matchType.getFormatString(), 
					sourceDestinationFilter.getSourceValuesDisplayString(), sourceDestinationFilter.getDestinationValuesDisplayString(),
					sourceDestinationFilter.getDestinationValuesDisplayString(), sourceDestinationFilter.getSourceValuesDisplayString());
			break;
		default:
			// Any match type without a case here throws, so a new enum constant needs its own
			// branch.
			throw new IllegalArgumentException(sourceDestinationFilter.getMatchType().name() + " is not currently supported by this method.");
		}
		// This prefix is joined with a space, while the values-filter overload uses "=".
		if (filterTypeName != null && "".equals(filterTypeName) == false) {
			result = filterTypeName  + " " + result;
		}
		return result;
	}
	
	public static String getEntryString(L4ProtocolPortsEntry entry) {
		ValidationUtils.checkNull(entry);
		StringBuilder result = new StringBuilder();
		// Uses the standard protocol's display name when one is known, and otherwise the raw
		// protocol number.
		if (entry.getProtocol().getStandardIpProtocol() != null) {
			result.append("L4 Protocol" + "=").append(entry.getProtocol().getStandardIpProtocol().getDisplayName());			
		} else {
			result.append("L4 Protocol" + "=").append(entry.getProtocol().getValue());			
		}
		// If the L4 protocol applies to port filtering, also include the port details
		if (entry.getProtocol().getValue() == StandardIpProtocol.TCP.getValue() || entry.getProtocol().getValue() == StandardIpProtocol.UDP.getValue()) {
			// The protocol part is wrapped in parentheses after it has been built. For TCP or UDP
			// the output is "(L4 Protocol=<name>) AND (<ports>)".
			result.insert(0, "(");
			result.append(") AND (");
			// Calls the two-argument overload that matches the entry's type, with an empty name so
			// no prefix is added to the port text.
			result.append(getEntryString("", entry));
			result.append(")");
		}
		return result.toString();
	}
	
	public static String getEntryString(TcpFlagsFilter tcpFlagsFilter) {
		ValidationUtils.checkNull(tcpFlagsFilter);
		// The text starts with the TCP flags display name, followed by the match type in brackets,
		// such as " [AND]" or " [OR]", using the match type's string form.
		StringBuilder result = new StringBuilder(FilterOn.TCP_FLAGS.getDisplayName());
		switch (tcpFlagsFilter.getMatchType()) {
		case AND:
			result.append(" [").append(tcpFlagsFilter.getMatchType()).append("]");
			break;
		case OR:
			result.append(" [").append(tcpFlagsFilter.getMatchType()).append("]");
			break;
		default:
			throw new IllegalArgumentException(tcpFlagsFilter.getMatchType().name() + " is not currently supported by this method.");
		}
		result.append("=");		
		// Writes one character for each TcpFlags constant in declaration order. The text after "="
		// always has the same length, and each flag keeps a fixed position.
		for (TcpFlags flag : TcpFlags.values()) {
			if (tcpFlagsFilter.isFlagSet(flag)) {
				result.append(flag.getSymbol());
			}
			else {
				// A cleared flag is shown as a fixed placeholder character, so the positions of
				// set flags stay aligned.
				result.append((char)8211);
			}
		}
		return result.toString();
	}	
	
	public static String getEntryString(AbstractNFThresholdFilter<?> thresholdFilter) {
		ValidationUtils.checkNull(thresholdFilter);
		// Gives the relational symbol, a space, the threshold value and its units. No space goes
		// between the value and the units.
		StringBuilder result = new StringBuilder(thresholdFilter.getRelationalMatchType().getSymbolString());
		result.append(" ").append(thresholdFilter.getThresholdValueDisplayString()).append(thresholdFilter.getThresholdValueUnitsString());
		return result.toString();
	}	
}
