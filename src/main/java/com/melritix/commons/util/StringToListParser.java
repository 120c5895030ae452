package com.melritix.commons.util;

import com.melritix.commons.ex.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string by a delimiter regular expression and parses each part into a list element.
 *
 * @param <T> type of the list elements
 */
public class StringToListParser<T> implements StringParser<List<T>> {

    private final String delimiterRegEx;
    private final StringParser<T> stringParser;

    public StringToListParser(String delimiterRegEx, StringParser<T> stringParser) {
        ValidationUtils.checkNull(delimiterRegEx);
        ValidationUtils.checkNull(stringParser);
        this.delimiterRegEx = delimiterRegEx;
        this.stringParser = stringParser;
    }

    @Override
    public List<T> parse(String string) throws Exception {
        // A null string throws ParseException. A part that fails to parse aborts the whole call,
        // and no partial list is returned.
        if (string != null) {
            // split drops trailing empty parts, so "a,b,," gives two parts, while ",a" passes an
            // empty first part and "" passes one empty part to the element parser.
            String[] parts = string.split(delimiterRegEx);
            List<T> values = new ArrayList<>();
            for (String part : parts) {
                T value = stringParser.parse(part);
                values.add(value);
            }
            return values;
        } else {
            throw new ParseException("string is null");
        }
    }
}
