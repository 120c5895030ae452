package com.melritix.commons.text;

import com.melritix.commons.encoding.EncodingException;
import com.melritix.commons.text.stringers.BooleanStringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.text.stringers.LongStringer;
import com.melritix.commons.text.stringers.StringStringer;
import com.melritix.commons.util.ValidationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * String helper methods.
 */
public final class StringUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared converter returned by getStandardStringConverter, built from the string, boolean,
     * integer and long stringers.
     */
    private static final StringConverter STANDARD_STRING_CONVERTER = new BasicStringConverter(
            new StringStringer(),
            new BooleanStringer(),
            new IntegerStringer(),
            new LongStringer());

    private StringUtils() {
    }

    /**
     * Concatenate a string N times.
     *
     * @param s     string to repeat
     * @param count number of repetitions
     * @return new string with <code>s</code> <code>count</code> times
     */
    public static String repeat(final String s, int count) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        if (count < 0) {
            throw new IllegalArgumentException("n is negative: " + count);
        }

        // A count of 0 returns "" and 1 returns s itself, without building a new string.
        switch (count) {
            case 0: {
                return "";
            }
            case 1: {
                return s;
            }
            default: {
                StringBuilder buf = new StringBuilder(s.length() * count);
                for (int i = 0; i < count; i++) {
                    buf.append(s);
                }

                return buf.toString();
            }
        }
    }

    /**
     * Concatenate the string representation of the objects in <code>objects</code> without a delimiter.
     *
     * @param objects objects to concatenate
     * @return concatenated string or the empty string if the collection is empty
     */
    public static String join(final Collection<? extends Object> objects) {
        if (objects == null) {
            throw new IllegalArgumentException("objects is null");
        }

        if (objects.isEmpty()) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        Iterator<? extends Object> iter = objects.iterator();
        buf.append(iter.next());
        while (iter.hasNext()) {
            buf.append(iter.next());
        }
        return buf.toString();
    }

    /**
     * Concatenate the string representation of the objects in <code>objects</code> using the <code>String</code> in
     * <code>separator</code> as the delimiter.
     *
     * @param objects   objects to concatenate
     * @param separator delimiter token
     * @return concatenated string or the empty string if the collection is empty
     */
    public static String join(final Collection<? extends Object> objects, final String separator) {
        if (objects == null) {
            throw new IllegalArgumentException("objects is null");
        }
        if (separator == null) {
            throw new IllegalArgumentException("separator is null");
        }

        if (objects.isEmpty()) {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        Iterator<? extends Object> iter = objects.iterator();
        // The first item is appended before the loop so the separator appears only between items:
        // ["a","b","c"] with "," gives "a,b,c". A null element is written as "null".
        buf.append(iter.next());
        while (iter.hasNext()) {
            buf.append(separator).append(iter.next());
        }
        return buf.toString();
    }

    /**
     * Shorten a string to maximum number of characters. If the string is longer than the maximum allowed the ellipsis
     * will be appended accounting for the portion of the string that was removed.
     *
     * @param s         string to abbreviate
     * @param maxLength maximum number of characters
     * @return string that is limited to a maximum number of characters
     */
    public static String abbreviate(String s, int maxLength) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("maxLength is negative: " + maxLength);
        }
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        // A string that already fits is returned unchanged, even when maxLength is 3 or less.
        if (s.length() <= maxLength) {
            return s;
        }

        // The result is always exactly maxLength characters: "abcdefgh" with 6 gives "abc...". For
        // maxLength 0 to 3 only dots remain, e.g. 2 gives "..".
        if (maxLength > 3) {
            return s.substring(0, maxLength - 3) + "...";
        } else {
            return "...".substring(0, maxLength);
        }
    }

    /**
     * Check to see if a string ends with another string with case insensitive comparison.
     *
     * @param s      string
     * @param suffix suffix
     * @return true if string ends with another string
     * @see java.lang.String#endsWith(String)
     */
    public static boolean endsWithIgnoreCase(String s, String suffix) {
        // Null arguments are not checked and throw NullPointerException. The length test comes
        // first so the substring index is never negative.
        return (s.length() >= suffix.length() && s.substring(s.length() - suffix.length()).toLowerCase().equals(suffix
                .toLowerCase()));
    }

    /**
     * Check to see if a string starts with another string with case insensitive comparison.
     *
     * @param s      string
     * @param prefix prefix
     * @return true if string starts with prefix, false otherwise
     * @see java.lang.String#startsWith(String)
     */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        // Same rules as endsWithIgnoreCase. The prefix length bounds the substring, so the length
        // test has to come first.
        return (s.length() >= prefix.length() && s.substring(0, prefix.length()).toLowerCase().equals(prefix
                .toLowerCase()));
    }

    /**
     * Get the standard platform StringConverter instance.
     *
     * @return standard StringConverter instance
     */
    public static StringConverter getStandardStringConverter() {
        return STANDARD_STRING_CONVERTER;
    }

    /**
     * Encode raw data as Base64 (RFC4648)
     *
     * @param data raw data
     *
     * @return Base64 data
     */
    public static String encodeBase64(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        // Base64 output is plain ASCII, so reading it as UTF-8 loses nothing. The basic encoder
        // adds no line breaks.
        return fromUtf8Bytes(Base64.getEncoder().encode(data));
    }

    /**
     * Decode Base64 encoded data (RFC4648)
     *
     * @param encoded Base 64 encoded data
     *
     * @return raw data
     */
    public static byte[] decodeBase64(String encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("encoded is null");
        }
        // The basic decoder rejects any character outside the Base64 alphabet, including line
        // breaks, with IllegalArgumentException.
        return Base64.getDecoder().decode(toUtf8Bytes(encoded));
    }

    /**
     * Encode a list of strings as a single string with each item separated by a ','.
     *
     * @param strings list of strings
     *
     * @return single string representing the list of strings
     */
    public static String encodeList(List<String> strings) {
        return encodeList(strings, ',', '\\');
    }

    /**
     * Encode a list of strings as a single string with each item separated by a specific delimiter and using an escape
     * character to escape characters (including delimiter) inside the strings
     *
     * @param strings   list of strings
     * @param delimiter this is the string delimiter
     * @param escape    character used to escape other characters (including the delimiter)
     *
     * @return encoded string
     */
    public static String encodeList(List<String> strings, char delimiter, char escape) {
        // Every item is followed by the delimiter, the last one included: ["a,b","c"] gives
        // "a\,b,c,". An empty list gives "" and a list holding one empty string gives ",". A null
        // element throws NullPointerException.
        if (strings == null) {
            throw new IllegalArgumentException("strings is null");
        }
        // If delimiter and escape were the same character, an escaped delimiter could not be told
        // apart from a separator.
        if (delimiter == escape) {
            throw new IllegalArgumentException("delimiter and escape cannot be the same character");
        }

        if (strings.isEmpty()) {
            return "";
        }

        StringBuilder buf = new StringBuilder();

        for (String s : strings) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Escape characters are themselves escaped so that decodeList can read each escape
                // as applying to the next character only.
                if (c == delimiter || c == escape) {
                    buf.append(escape);
                }
                buf.append(c);
            }
            buf.append(delimiter);
        }

        return buf.toString();
    }

    /**
     * Decode a list of strings that were encoded using the {@link #encodeList(java.util.List)} method
     *
     * @param encoded encoded single string representing a list of strings
     *
     * @return decoded list of strings
     *
     * @throws EncodingException thrown if the provided encoded string is not formatted properly
     * @see #encodeList(java.util.List)
     * @see #decodeList(String, char, char)
     */
    public static List<String> decodeList(String encoded) throws EncodingException {
        return decodeList(encoded, ',', '\\');
    }

    /**
     * Decode a list of strings that were encoded using the {@link #encodeList(java.util.List, char, char)} method
     *
     * @param encoded   encoded single string representing a list of strings
     * @param delimiter this is the string delimiter
     * @param escape    character used to escape other characters (including the delimiter)
     *
     * @return decoded list of strings
     *
     * @throws EncodingException thrown if the provided encoded string is not formatted properly
     * @see #encodeList(java.util.List, char, char)
     */
    public static List<String> decodeList(String encoded, char delimiter, char escape)
            throws EncodingException {
        if (encoded == null) {
            throw new IllegalArgumentException("strings is null");
        }
        if (delimiter == escape) {
            throw new IllegalArgumentException("delimiter and escape cannot be the same character");
        }

        // An empty string decodes to an empty list, matching what encodeList writes for an empty
        // list.
        if (encoded.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> list = new ArrayList<>();

        boolean escaped = false;
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);

            // After an escape, only the delimiter or the escape character may follow. Any other
            // character fails with its numeric code in the message.
            if (escaped) {
                if (c == delimiter || c == escape) {
                    buf.append(c);
                    escaped = false;
                } else {
                    throw new EncodingException(String.format("invalid char following escape character: %,d", (int) c));
                }
            } else if (c == escape) {
                escaped = true;
            } else if (c == delimiter) {
                // An unescaped delimiter ends the current item. The buffer is reset and reused for
                // the next item.
                list.add(buf.toString());
                buf.setLength(0);
            } else {
                buf.append(c);
            }
        }

        if (escaped) {
            throw new EncodingException(String.format("unexpected end of string (dangling escape char)"));
        }

        // Every item must end with a delimiter, as encodeList writes it. Trailing text after the
        // last delimiter is rejected rather than dropped.
        if (encoded.charAt(encoded.length() - 1) != delimiter || buf.length() > 0) {
            throw new EncodingException(String.format("unexpected end of string (missing delimiter)"));
        }

        return list;
    }

    /**
     * UTF-8 encode a String instance.
     *
     * @param s string to encode
     *
     * @return byte array with UTF-8 encoded string
     */
    public static byte[] toUtf8Bytes(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        try {
            // UTF-8 is a charset every JRE must support, so this catch only turns the checked
            // exception into an unchecked one.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("JRE Missing UTF-8 encoding", uee);
        }
    }

    /**
     * Create a string from byte array containing UTF-8 encoded data.
     *
     * @param encoded UTF-8 encoded data
     *
     * @return new string
     */
    public static String fromUtf8Bytes(byte[] encoded) {
        if (encoded == null) {
            throw new IllegalArgumentException("encoded is null");
        }
        try {
            return new String(encoded, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("JRE Missing UTF-8 encoding", uee);
        }
    }

    /**
     * URL encode a string. UTF-8 is used to encode non-URL-safe characters.
     *
     * @param s string
     *
     * @return URL encoded string
     */
    public static String urlEncode(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        try {
            // URLEncoder does form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("JRE Missing UTF-8 encoding", uee);
        }
    }

    /**
     * URL decode a string.
     *
     * @param s string
     *
     * @return URL decoded string
     */
    public static String urlDecode(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        try {
            // "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("JRE Missing UTF-8 encoding", uee);
        }
    }

    /**
     * Generate a random string of fixed length.
     *
     * @param chars  characters to draw from
     * @param length length of generated strings
     *
     * @return generated random string
     */
    public static String random(String chars, int length) {
        return createRandomGenerator(chars, length).get();
    }

    /**
     * Create generator.
     *
     * @param chars  characters to draw from
     * @param length length of generated strings
     *
     * @return random string supplier
     */
    public static Supplier<String> createRandomGenerator(String chars, int length) {
        return createRandomGenerator(new Random(), chars, length);
    }

    /**
     * Create generator.
     *
     * @param random random number generator
     * @param chars  characters to draw from
     * @param length length of generated strings
     *
     * @return random string supplier
     */
    public static Supplier<String> createRandomGenerator(Random random, String chars, int length) {
        if (random == null) {
            throw new IllegalArgumentException("random is null");
        }
        if (chars == null) {
            throw new IllegalArgumentException("chars is null");
        }
        if (length < 1) {
            throw new IllegalArgumentException("length is not positive");
        }

        // The supplier reuses the same Random, and each get() builds a new string of exactly
        // length characters.
        return () -> {
            char[] generated = new char[length];
            for (int i = 0; i < length; i++) {
                // Masking the sign bit makes the value non-negative, so the index falls in [0,
                // chars.length()). For example, -5 masks to 2147483643. An empty chars makes get()
                // throw ArithmeticException here, not when the supplier is created.
                int index = (random.nextInt() & 0x7FFFFFFF) % chars.length();
                generated[i] = chars.charAt(index);
            }
            return new String(generated);
        };

    }


    /**
     * A trimmer for String.
     * This is compatible with String.trim but trims only the right hand side.
     *
     * @param s the string to get the right trim version of it.
     * @return the right hand trim of the string.
     */
    public static String trimRight(String s) {
        ValidationUtils.checkNull(s);

        int end = s.length();
        // Any char at or below ' ' (space and control characters) is trimmed, the same rule
        // String.trim uses. If nothing is trimmed, s itself is returned.
        while (end > 0 && s.charAt(end - 1) <= ' ') {
            end--;
        }
        return ((end != s.length()) ? s.substring(0, end) : s);
    }

    /**
     * A trimmer for String.
     * This is compatible with String.trim but trims only the left hand side.
     *
     * @param s the string to get the left trim version of it.
     * @return the left hand trim of the string.
     */
    public static String trimLeft(String s) {
        ValidationUtils.checkNull(s);

        int start = 0;
        int end = s.length();

        // Same rule as trimRight. A string made only of such characters gives "".
        while (start < end && s.charAt(start) <= ' ') {
            start++;
        }
        return ((start != 0) ? s.substring(start) : s);
    }

    /**
     * Trim characters equal to 0 from both ends (left/right ) of the string, using the following algorithm
     *
     * <ol>
     * <li> starting from the beginning seek the first non 0 char
     * <li> starting from the end go backwards until you stumble upon a non 0 char
     * <li> cut the 0 chars before the first and after the last non 0 char
     * </ol>
     *
     * @param s string to trim
     * @return trimmed string
     */
    public static String trimNullBytes(String s) {
        ValidationUtils.checkNull(s);

        int start = 0;
        int end = s.length();

        while (start < end && s.charAt(start) == 0) {
            start++;
        }
        // This loop is bounded by start, so an all-zero string gives "" without the two ends
        // crossing. "\0ab\0\0" gives "ab".
        while (start < end && s.charAt(end - 1) == 0) {
            end--;
        }
        // If nothing was trimmed, s itself is returned.
        return ((start <= 0 && end >= s.length()) ? s : s.substring(start, end));
    }

    /**
     * Capitalize the first letter of each word in the string.
     *
     * @param s A String object to be transformed
     * @return A String object with the first letter of each word capitalized
     */
    public static String capitalize(String s) {
        // Splitting is on single spaces. Inner runs of spaces survive as empty tokens ("a  b"
        // gives "A  B"), while leading and trailing ones are dropped. The rest of each word is
        // lowercased, so "hELLO" gives "Hello". A null s throws NullPointerException.
        String[] sArray = s.split(" ");
        String sFinal = "";
        for (int i = 0; i < sArray.length; i++) {
            String s1 = sArray[i];
            String s2 = s1.isEmpty() ? s1 : s1.substring(0, 1).toUpperCase() + s1.substring(1).toLowerCase();
            sFinal += s2 + " ";
        }
        return sFinal.trim();
    }

    /**
     * Return true if provided string is null or non empty
     *
     * @param string The string to verify is not null or empty
     * @return boolean indicating the string is null or non empty
     */
    public static boolean isNullOrNonEmptyString(String string) {
        // False only for the empty string. Null counts as acceptable.
        return (string == null || (string != null && !string.isEmpty()));
    }

    /**
     * Returns true if string has whitespace characters. The method uses the {@link Character#isWhitespace(char)} method
     * and thus checks for all Unicode space characters (category Z), except no-break white spaces ('\ u00A0','\
     * u2007','\ u202F'), together with other ISO characters (ie, '\ u0009', '\ u000A', '\ u000B', '\ u000C', and '\
     * u000D')
     *
     * @param string The string to check for whitespace
     * @return boolean to indicate whether the string has whitespaces
     */
    public static boolean containsWhitespace(String string) {
        // A null string returns false rather than throwing.
        if (string == null) {
            return false;
        }

        for (int i = 0; i < string.length(); i++) {
            if (Character.isWhitespace(string.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns given string with quotes wrapped around the string if it contains whitespace (detection of whitespace
     * delegates to {@link #containsWhitespace(String)} method). Note that the rules for whitespace detection are
     * documented there.
     *
     * @param string String to check for whitespace, quote if whitespace should it exist
     * @return quoted string if the string contained whitespace, otherwise the original instance of the string is returned
     * @see #containsWhitespace(String)
     */
    public static String getQuotedStringIfContainsWhitespace(String string) {
        ValidationUtils.checkNull(string);

        // A string without whitespace comes back as the same instance.
        return containsWhitespace(string) ? "\"" + string + "\"" : string;
    }

    /**
     * Check if a string is 'null or empty" (NPE safe)
     *
     * @param string String to verify if it is null or empty
     * @return boolean to indicate if the string was null or empty
     */
    public static boolean isNullOrEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Check if a string is 'null or blank" (NPE safe). A string is blank if it's empty of if all the characters in it
     * are whitespaces.
     *
     * @param string String to verify if it is null or blank
     * @return boolean to indicate if the string was null or blank
     */
    public static boolean isNullOrBlankString(String string) {
        // isBlank uses Character.isWhitespace, so this rule differs from the '<= ' '' rule in
        // trimLeft and trimRight.
        return string == null || string.isBlank();
    }

    /**
     * Creates a comma separated string from all items in the provided list and an 'and' term between the last two items
     * e.g. Input: ["obj1", "obj2", "obj3"] -> returns string: "obj1, obj2, and obj3"
     *
     * @param items list of strings to include in the comma separated string
     * @return comma separated string with an 'and' term between the last two elements
     */
    public static String getCommaSeparatedItemsWithAnd(List<String> items) {
        // Two items are joined with " and " and no comma. Three or more get a comma before "and":
        // ["a","b","c"] gives "a, b, and c".
        if (items == null || items.isEmpty()) {
            return "";
        } else if (items.size() == 1) {
            return items.get(0);
        } else if (items.size() == 2) {
            return items.get(0) + " and " + items.get(1);
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = items.iterator();

        while (iterator.hasNext()) {
            String item = iterator.next();
            if (!iterator.hasNext()) {
                sb.append("and ").append(item);
            } else {
                sb.append(item).append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * Parses the string list in comma delimited String
     *
     * @param commaDelimitedString the delimited String to parse
     * @return list of delimited elements or empty list
     */
    public static List<String> getStringListFromCommaDelimitedString(String commaDelimitedString) {
        return getStringListFromDelimitedString(commaDelimitedString, ",");
    }

    /**
     * Parses the string list in a delimited String.
     * The delimiter should be a regex
     *
     * @param delimitedString the delimited String to parse
     * @param regExDelimiter  the delimiter as a regex
     * @return list of delimited elements or empty list
     */
    public static List<String> getStringListFromDelimitedString(String delimitedString, String regExDelimiter) {
        ValidationUtils.checkNull(regExDelimiter);

        if (delimitedString != null) {
            // The delimiter is a regular expression, so characters like "|" or "." need escaping.
            // Items are trimmed and empty ones dropped: " a, ,b," gives ["a","b"].
            return Stream.of(delimitedString.split(regExDelimiter)).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }


    /**
     * Return a date string in format yyyy-MM-dd_HHmmss
     *
     * @param timeInMillis date time provided in millis
     * @return formatted date time string
     */
    public static String getDateTimeStringForFileName(long timeInMillis) {
        // using 24 hour format
        return DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")
                .format(Instant.ofEpochMilli(timeInMillis)
                        .atZone(ZoneId.systemDefault()));
    }

}
