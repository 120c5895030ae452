package com.melritix.commons.io;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

/**
 * CSV (<a href="https://en.wikipedia.org/wiki/Comma-separated_values">Comma Separated Values</a>, <a href="http://www.ietf.org/rfc/rfc4180.txt">RFC 4180</a>) writer. Writes records to a CSV file. Records are comprised of fields. 
 */
@NotThreadSafe
public final class CsvWriter implements AutoCloseable {
    
    /**
     * Records end with cr-lf unless another accepted delimiter is given.
     */
    public static final String DEFAULT_END_OF_RECORD_DELIMITER = "\r\n";
    
    /**
     * The accepted end of record delimiters.  
     */
    private static final Set<String> ACCEPTED_END_OF_RECORD_DELIMITERS = CollectionUtils.toImmutableSet(new String[]{"\n", "\r\n", "\r"});

    /**
     * A regular expression pattern character class of the characters that will force quoting at the start of the string. "Start", in this context, means "leading or trailing".
     */
    private static final String MUST_QUOTE_ENDCHARS_PATTERN_CHARCLASS = "[ \\t]";

    /**
     * A regular expression pattern character class of the characters that will force quoting anywhere in the text.
     */
    private static final String MUST_QUOTE_CHARS_PATTERN_CHARCLASS = "[\\r\\n\",]";

    /**
     * Pattern for testing if a string must be quoted.
     */
    private static final Pattern MUST_QUOTE_PATTERN = Pattern.compile(String.format("(?s)(?:.*%1$s|%1$s.*|.*%2$s.*)", CsvWriter.MUST_QUOTE_ENDCHARS_PATTERN_CHARCLASS, CsvWriter.MUST_QUOTE_CHARS_PATTERN_CHARCLASS));

    /**
     * Matcher based on the {@link #MUST_QUOTE_PATTERN} pattern.
     */
    private final Matcher MUST_QUOTE_MATCHER = MUST_QUOTE_PATTERN.matcher("");

    /**
     * Destination writer.
     */
    private final Writer writer;
    
    /**
     * Temporary buffer for the current record. Always clear buf between records.
     */
    private final StringBuilder buf = new StringBuilder();

    /**
     * The end of the record delimiter.
     */
    private final String endOfRecordDelimiter;

    /**
     * {@code true} iff the current record has at least one field written.
     */
    private boolean currentRecordHasField;

    /**
     * Create a CSV writer from an {@link OutputStream}.
     *
     * @param outputStream
     *            The destination output stream.
     */
    public CsvWriter(OutputStream outputStream) {
        // The bytes are always encoded as UTF-8.
        this(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    /**
     * Create a CSV writer from a {@link Writer}. The cr-lf character sequence is used to separate records.
     * 
     * @param writer The destination writer.
     */
    public CsvWriter(Writer writer) {
        this(writer, DEFAULT_END_OF_RECORD_DELIMITER);
    }

    /**
     * Create a CSV writer from a writer and a custom delimiter.
     *
     * @param writer
     *            The destination writer.
     * @param endOfRecordDelimiter
     *            The string used to separate records (lf, cr-lf, or cr).
     */
    public CsvWriter(Writer writer, String endOfRecordDelimiter) {
        ValidationUtils.checkNull(writer);
        // Only lf, cr-lf and cr are accepted. Any other separator is rejected here.
        if (!ACCEPTED_END_OF_RECORD_DELIMITERS.contains(endOfRecordDelimiter)) {
            throw new IllegalArgumentException("The end of record delimiter should either be \\n, \\r\\n, or \\r");
        }
        this.writer = writer;
        this.endOfRecordDelimiter = endOfRecordDelimiter;
    }

    /**
     * Write a field. Fields are separated by commas. An empty field is written as nothing between its separators.
     * 
     * @param field The field string (never {@code null}).
     */
    public void writeField(String field) {
        ValidationUtils.checkNull(field);

        //
        // If we have a previous field on the current record, we'll prefix this field with the separator.
        //

        if (currentRecordHasField) {
            // Every field except the first in a record is preceded by a comma.
            buf.append(",");
        }
        else {
            currentRecordHasField = true;
        }

        // An empty field writes nothing but still counts as a field, so the separators stay. The
        // fields "a", "", "b" become a,,b.
        if (!field.isEmpty()) { // omit the field if empty string

            // Any quote forces quoting of the whole field, whatever else it contains.
            if (field.contains("\"")) {

                //
                // The field contains at least one quote character: quote the whole field and double every embedded quote.
                //

                buf.append('"');

                int position = 0;
                for (;;) {
                    // Each embedded quote is doubled. The field say "hi" becomes "say ""hi""".
                    int nextQuote = field.indexOf('"', position);

                    //
                    // No more quotes found at or after the position. The chars after the position can be spooled directly.
                    //

                    if (nextQuote < 0) {
                        buf.append(field.substring(position));
                        break;       // end of string!
                    }

                    //
                    // A quote was found at or after the position. Spool up to the quote directly, then insert the extra quote to make the quoted
                    // string legal and to indicate there *was* an quote in the quoted string.
                    //

                    buf.append(field.substring(position, nextQuote));
                    buf.append("\"\"");

                    // This moves past the quote just copied. The loop ends when indexOf finds no
                    // further quote.
                    position = nextQuote + 1;
                }

                buf.append('"');
            }
            else {

                //
                // No quotes. If the string must be quoted (due to embedded separators or line breaks, or leading/trailing spaces), do so. Otherwise,
                // just spool the field directly.
                //

                if (MUST_QUOTE_MATCHER.reset(field).matches()) {
                    // matches() needs the whole field to match. The pattern's (?s) lets . span
                    // line breaks, so a leading or trailing space or tab, or a CR, LF or comma
                    // anywhere, forces quotes. For example, " a" is written as " a" wrapped in
                    // quotes.
                    buf.append('"').append(field).append('"');
                }
                else {
                    buf.append(field);
                }
            }
        }
    }

    /**
     * Ends the current record with the end of record delimiter.
     *
     * @throws IOException If writing the end of record delimiter fails
     */
    public void endRecord() throws IOException {
        flushRecord();
        // The delimiter is written even when the record has no fields, which produces a blank
        // line.
        writer.write(endOfRecordDelimiter);
        // This resets the flag so the next record's first field gets no leading comma.
        currentRecordHasField = false;
    }

    /**
     * Flush the line buffer.
     * @throws IOException If writing the flushed record fails
     */
    private void flushRecord() throws IOException {
        if (buf.length() > 0) {
            // The buffer is cleared only after the write succeeds.
            writer.write(buf.toString());
            buf.setLength(0);
        }
        else if (currentRecordHasField) {
            // A record made of one empty field would otherwise be a blank line, which reads back
            // as zero fields. Writing "" keeps it as one empty field.
            writer.write("\"\"");
        }
    }

    /**
     * Flush any unwritten fields and close the underlying output stream.
     * @throws IOException I/O error occurs while closing the stream or flushing the values in the buffer
     */
    @Override
    public void close() throws IOException {
        // Pending fields are written without a trailing delimiter.
        flushRecord();
        writer.close();
    }

}
