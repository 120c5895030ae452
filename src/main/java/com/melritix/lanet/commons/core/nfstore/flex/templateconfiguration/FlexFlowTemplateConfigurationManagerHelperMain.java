/*
 * A console tool that rewrites a text file of template setup code line by line. Each line
 * containing both the FlexFlowTemplateField constructor prefix with a FieldType name and
 * ".name()," gets an SnmpInfoElements id argument for that same name inserted after it. All other
 * lines are copied unchanged. Input is read from a fixed path as UTF-8, and output goes to a new
 * file named after it with a suffix.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowTemplateConfigurationManagerHelperMain {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        final String path = "C:\\Users\\jdoe\\Desktop\\helper.txt";
        new File(path);
        // The output path is the input path with a suffix appended, so the output lands beside the
        // input.
        File fileOut = new File(path + "_abrakadabra.txt");

        InputStream fis = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        String line = null;

        try {
            fis = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileOut), Charset.forName("UTF-8")));

            String tab = "    ";
            String begMatchLine = "config.addFlexFlowTemplateField(new FlexFlowTemplateField(FieldType.";
            String endMatchLine = ".name(),";
            String begAppendInfoElement = "SnmpInfoElements.";
            String endAppendInfoElement = ".getId(),";
            int lengthFieldTypeDot = "FieldType.".length();
            int endMatchLineOffset = endMatchLine.length();

            while ((line = br.readLine()) != null) {
                StringBuilder sb = new StringBuilder();
                // Both markers must appear on the line. Other lines pass through unchanged, apart
                // from the line ending.
                if (line.contains(begMatchLine) && line.contains(endMatchLine)) {
                    // indexOf finds the first "FieldType." on the line, so the extracted name is
                    // correct only if no earlier "FieldType." precedes the constructor call.
                    int indexFieldTypeDot = line.indexOf("FieldType.");
                    indexFieldTypeDot += lengthFieldTypeDot;
                    int indexDotName = line.indexOf(endMatchLine);
                    // The name is the text between "FieldType." and the first ".name(),". For
                    // example, "...(FieldType.X.name(), rest" yields X.
                    String fieldTypeName = line.substring(indexFieldTypeDot, indexDotName);
                    String fieldTypeSection = begMatchLine + fieldTypeName + endMatchLine;
                    String infoElementSection = begAppendInfoElement + fieldTypeName + endAppendInfoElement;
                    // The rest starts just after ".name(),". In the example, the output is four
                    // spaces, the prefix, "X.name(), SnmpInfoElements.X.getId()," and then "
                    // rest".
                    String theRestOfLine = line.substring(endMatchLineOffset + indexDotName);
                    // The line's original indentation and any text before the matched prefix are
                    // replaced by the fixed four-space tab.
                    sb.append(tab).append(fieldTypeSection).append(" ").append(infoElementSection).append(theRestOfLine);
                } else {
                    sb.append(line);
                }
                // Each line ends with "\n" whatever line endings the input used.
                sb.append("\n");
                bw.write(sb.toString());
            }
            br.close();
            bw.close();
        } catch (FileNotFoundException e) {
            // Errors are only logged, and main returns normally.
            LOGGER.error("", e);
        } catch (IOException e) {
            LOGGER.error("", e);
        } finally {
            br = null;
            bw = null;
            fis = null;
        }
    }
}
