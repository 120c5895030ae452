/*
 * Strategy for one event number: reports that number and copies fields from the tokenized line
 * into an MSSyslogEntry.
 */
package com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types;

import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSSyslogEntry;

import java.util.List;

public interface MSWinEventType {
    int getType();
    void parseEntry(MSSyslogEntry entry, List<String> parsed);
}
