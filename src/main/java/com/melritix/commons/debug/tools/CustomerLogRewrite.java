/*
 * Copies a fixed log file to a sibling file, keeping in their original order only the lines that
 * isValidLine accepts.
 */
package com.melritix.commons.debug.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class CustomerLogRewrite {

    public static void main(String[] args) throws IOException {

        File logFile = new File("C:\\dev\\customerIssues\\LS-932\\log\\log 5.2.1 server log\\LiveActionServer_v5.2.1-20160512-3926a0b.log.1");
        // The output sits beside the input with ".output" appended, e.g. "x.log.1" becomes
        // "x.log.1.output"; PrintWriter creates or truncates it.
        File outLogFile = new File(logFile.getAbsolutePath() + ".output");

        FileReader fileReader = new FileReader(logFile);

        // Closing the BufferedReader also closes the wrapped FileReader.
        try (BufferedReader br = new BufferedReader(fileReader);
             PrintWriter writer = new PrintWriter(outLogFile, "UTF-8")) {
            String line;
            while ((line = br.readLine()) != null) {
                if (isValidLine(line)) {
                    writer.println(line);
                }
            }
        }

    }

    public static boolean isValidLine(String line) {
        // Lowercasing makes each check case-insensitive, so "IfTable" matches "iftable"; matches
        // are plain substrings anywhere in the line.
        String lowerCaseString = line.toLowerCase();
        if (lowerCaseString.contains("routerdataobject") ||
                lowerCaseString.contains("interface configuration") ||
                lowerCaseString.contains("ifxtable") ||
                lowerCaseString.contains("start *****") ||
                lowerCaseString.contains("iftable") ||
                lowerCaseString.contains("ipaddrtable") ||
                lowerCaseString.contains("pdu")) {
            return true;
        }

        return false;
    }
}
