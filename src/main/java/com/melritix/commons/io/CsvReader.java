package com.melritix.commons.io;

import com.melritix.commons.ex.ParseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/**
 * CSV (<a href="https://en.wikipedia.org/wiki/Comma-separated_values">Comma Separated Values</a>, <a href="http://www.ietf.org/rfc/rfc4180.txt">RFC 4180</a>) Reader. Reads records from a CSV file. 
 */
@NotThreadSafe
public final class CsvReader implements Iterator<List<String>>{

    /**
     * Source reader.
     */
    private final PushbackReader reader;

    /**
     * Treat quotes as ordinary characters instead of field delimiters.
     */
    private final boolean ignoreQuotes ;

    /**
     * The next record to return, or {@code null} if no record is available yet. See {@link #readNextRecord()}.
     */
    private List<String> nextRecord;

    /**
     * {@code true} iff reading has reached the end of the stream.
     */
    private boolean endOfStream;

    /**
     * Create a CSV reader from a {@link Reader}. Assumes that a doubled quote represents an actual quote (not the end of the quoted string).
     * 
     * @param reader The source reader.
     */
    public CsvReader(Reader reader) {
        this(reader, false);
    }

    /**
     * Create a CSV reader from a {@link Reader}.
     * 
     * @param reader The source reader.
     * @param ignoreQuotes Treat quotes as ordinary characters instead of field delimiters.
     */
    public CsvReader(Reader reader, boolean ignoreQuotes) {
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }
        // The parser pushes back at most one character at a time, which fits PushbackReader's
        // default one-character buffer.
        this.reader = new PushbackReader(reader);
        this.ignoreQuotes = ignoreQuotes;
    }

    /**
     * Create a CSV reader from a {@link InputStream}.
     * 
     * @param inputStream The source input stream.
     */
    public CsvReader(InputStream inputStream) {
        this(inputStream, false);
    }

    /**
     * Create a CSV reader from a {@link InputStream}.
     * 
     * @param inputStream The source input stream.
     * @param ignoreQuotes Treat quotes as ordinary characters instead of field delimiters.
     */
    public CsvReader(InputStream inputStream, boolean ignoreQuotes) {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream is null");
        }

        try {
            // The input is always decoded as UTF-8, whatever the platform default.
            this.reader = new PushbackReader(new InputStreamReader(inputStream, "UTF-8"));
            this.ignoreQuotes = ignoreQuotes;
        }
        catch (UnsupportedEncodingException uee) {
            // no UTF-8 encoding?! How could that be? I guess you must be using a funky JVM implementation.
            throw new RuntimeException("missing UTF-8 encoding");
        }
    }

    @Override
    public boolean hasNext() {
        // This reads ahead and caches the record. Repeated calls do not consume more input. A
        // parse or I/O failure surfaces here as a RuntimeException.
        readNextRecord();
        return nextRecord != null;
    }

    @Override
    public List<String> next() {
        // next() works without a prior hasNext() call because it runs the same read-ahead.
        readNextRecord();
        if (nextRecord != null) {
            List<String> record = nextRecord;
            nextRecord = null;
            return record;
        }
        else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        // Records come from a forward-only stream, so removal is not supported.
        throw new UnsupportedOperationException();
    }

    /**
     * Try to read the next record. The read will be a no-op if a next record already exists (i.e., if {@link #nextRecord} is non-null) or if the end of 
     * the stream has already been reached (i.e., if {@link #endOfStream} is true).
     */
    private void readNextRecord() {
        // The guard makes repeated calls no-ops until next() hands out the cached record, and
        // permanently after end of stream or a failure.
        if (!endOfStream && nextRecord == null) {
            try {
                //
                // Read the record. As a record generally produces multiple fields, we build a list to which the fields are appended as they are 
                // extracted.
                //

                List<String> fields = new ArrayList<>();

                //
                // Read the next character to figure out what to do with it. If we can't read any characters, we'll assume we're at the end of the 
                // input stream.
                //

                boolean inQuotedField = false;
                // This flag separates a line holding only "" (one empty field, [""]) from a blank
                // line (zero fields, []). It is reset only when the next record starts.
                boolean hadQuotedField = false;
                StringBuilder fieldBuffer = new StringBuilder();
                while (true) {
                    int c = reader.read();
                    if (c == -1) {
                        endOfStream = true;
                        break;
                    }

                    switch (c) {
                    case '"':
                        // With ignoreQuotes, a quote is plain text, so every comma and line break
                        // acts as a separator.
                        if(ignoreQuotes) {
                            fieldBuffer.append((char) c);
                        } else {
                            if (inQuotedField) {
                                //
                                // Inside a quoted field. Read the next character to see if we're at the end of the field or if we see a doubled 
                                // quote. It is an error to encounter a character other than a field or record separator after the closing quote.
                                //
                                int nextChar = reader.read();
                                // End of input right after a closing quote ends the field. The
                                // next read in the outer loop sees end of stream.
                                if (nextChar == -1) {
                                    inQuotedField = false;
                                }
                                else if (nextChar == '"') {
                                    // found doubled quote, add quote to field
                                    fieldBuffer.append('"');
                                }
                                else {
                                    // end of field (?)
                                    reader.unread(nextChar);
                                    inQuotedField = false;
                                    // The separator was pushed back, so the switch still handles
                                    // it. Anything else after a closing quote, as in "a"b, is
                                    // rejected.
                                    if (nextChar != ',' && nextChar != '\r' && nextChar != '\n') {
                                        throw new ParseException("unexpected char");
                                    }
                                }
                            }
                            else if (fieldBuffer.length() == 0) {
                                //
                                // We're starting the quoted field and no characters are in the buffer yet. That's a valid thing to do, though 
                                // the octet sequence |"""| would be an error (no corresponding closing quote; unterminated quoted string). 
                                // More obviously, "x"y" would be an issue (unexpected quotes).
                                //
                                inQuotedField = true;
                                hadQuotedField = true;
                            }
                            else {
                                // A quote inside an unquoted field, as in ab"c, is an error.
                                throw new ParseException("unexpected quote");
                            }
                        }
                        break;

                    case ',':
                        if (inQuotedField) {
                            fieldBuffer.append((char) c);
                        }
                        else {
                            fields.add(fieldBuffer.toString());
                            fieldBuffer.setLength(0);
                        }
                        break;

                    case '\r':
                        if (inQuotedField) {
                            fieldBuffer.append((char) c);
                        }
                        else {
                            // CR LF counts as one line break. A lone CR also ends the record, and
                            // the character that follows is pushed back for the next record.
                            int nextChar = reader.read();
                            if (nextChar != '\n' && nextChar != -1) {
                                reader.unread(nextChar);
                            }
                            // A blank line yields an empty record rather than being skipped. A
                            // trailing separator adds an empty last field: a, gives ["a", ""].
                            if (fieldBuffer.length() > 0 || !fields.isEmpty() || hadQuotedField) {
                                fields.add(fieldBuffer.toString());
                                fieldBuffer.setLength(0);
                            }
                            // The record is returned here with endOfStream still false, so reading
                            // resumes on the next call.
                            nextRecord = fields;
                            return;
                        }
                        break;

                    case '\n':
                        if (inQuotedField) {
                            fieldBuffer.append((char) c);
                        }
                        else {
                            // Same record rules as the CR case.
                            if (fieldBuffer.length() > 0 || !fields.isEmpty() || hadQuotedField) {
                                fields.add(fieldBuffer.toString());
                                fieldBuffer.setLength(0);
                            }
                            nextRecord = fields;
                            return;
                        }
                        break;

                    default:
                        fieldBuffer.append((char) c);
                        break;
                    }
                }

                //
                // We're now at the end of the stream. An unterminated quoted string is an error.
                //
                if (inQuotedField) {
                    // An unterminated quoted field at end of input, as in "abc, is an error.
                    throw new ParseException("unexpected end of stream");
                }

                // A final record without a trailing line break is still emitted.
                if (fieldBuffer.length() > 0 || !fields.isEmpty() || hadQuotedField) {
                    fields.add(fieldBuffer.toString());
                }

                // After a final line break, the input ends with nothing pending. That produces no
                // extra empty record, unlike a blank line in the middle of the input.
                if (fields.isEmpty()) {
                    nextRecord = null;
                }
                else {
                    nextRecord = fields;
                }
            }
            catch (Exception e) {
                // After any failure, the iterator is finished and hasNext() returns false from
                // then on.
                nextRecord = null;
                endOfStream = true;
                throw new RuntimeException("read failed", e);
            }
        }
    }
}
