package com.melritix.lanet.commons.ui.netflow.reporting;

import com.melritix.commons.io.IoUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.RectangleEdge;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PdfUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final int CHART_WIDTH = 680;
    public static final int CHART_HEIGHT = 250;
    public static final int ROTATED_PAGE_CHART_WIDTH = 1000;
    public static final int ROTATED_PAGE_CHART_HEIGHT = 250;

    public static final RectangleEdge LEGEND_ORIENTATION = RectangleEdge.RIGHT;

    private static final String COPYRIGHT_HTML_STRING = "<p>&#169; Example Vendor, Inc.</p>";

    /**
     * Puts the legend on the right edge, 100 units wide with 10pt SansSerif items. The chart must
     * have a legend, since getLegend() is dereferenced directly.
     */
    public static void styleFlowChartForCollation(JFreeChart chart) {
        LegendTitle legend = chart.getLegend();
        legend.setWidth(100.0);
        legend.setPosition(LEGEND_ORIENTATION);
        legend.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
    }

    /**
     * Uses the same legend styling but places the legend below the plot.
     */
    public static void styleChartForCollation(JFreeChart chart) {
        LegendTitle legend = chart.getLegend();
        legend.setWidth(100.0);
        legend.setPosition(RectangleEdge.BOTTOM);
        legend.setItemFont(new Font("SansSerif", Font.PLAIN, 10));
    }

    /**
     * Copies every page of each reader, in list order, onto its own new page of one output
     * document, drawn at the origin of a page of the Document's default size.
     */
    public static File mergeDocs(List<PdfReader> readers, File outputFile) {
        try {
            FileOutputStream pdfFos = new FileOutputStream(outputFile);
            Document document = new Document();
            try {
                PdfWriter writer = PdfWriter.getInstance(document, pdfFos);
                document.open();
                PdfContentByte cb = writer.getDirectContent(); // Holds the PDF data

                for (PdfReader pdfReader : readers) {
                    // PDF page numbers start at 1, so the loop runs from 1 through
                    // getNumberOfPages inclusive.
                    for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                        document.newPage();
                        //import the page from source pdf
                        PdfImportedPage page = writer.getImportedPage(pdfReader, i);
                        //add the page to the destination pdf
                        cb.addTemplate(page, 0, 0);
                    }
                }

                // Closing the document writes out the PDF structure, and it must happen before the
                // underlying stream is closed in the finally block.
                document.close();

            } catch (DocumentException e) {
                LOGGER.error("", e);
            } finally {
                IoUtils.tryClose(pdfFos);
            }
        } catch (FileNotFoundException e1) {
            LOGGER.error("", e1);
        }
        // The file is returned whether or not writing succeeded, so this value does not show
        // success.
        return outputFile;
    }

    public static void createDoc(String htmlString, File outputDir, File pdfFile) {
        try {
            // strip off the <html> </html> tags because we're going to add them in a different place
            htmlString = htmlString.replaceAll("<html>", "");
            htmlString = htmlString.replaceAll("</html>","");
            htmlString = htmlString + COPYRIGHT_HTML_STRING;
            String wrappedHtmlString = "<html>" + htmlString + "</html>";

            // The renderer reads the markup back from this file, so outputDir must exist and be
            // writable.
            ReportUtils2.writeReportToWindowsFile(wrappedHtmlString, "printable_index.html", outputDir);

            File htFile = new File(outputDir.getAbsolutePath(), "printable_index.html");
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocument(htFile); // load the html
            // layout() must run after setDocument and before createPDF.
            renderer.layout();
            try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                try {
                    renderer.createPDF(outputStream);
                } catch (DocumentException e) {
                    LOGGER.error("", e);
                }
                // finishPDF runs even when createPDF logged a DocumentException, and it runs
                // inside the try-with-resources, so the stream is closed after it.
                renderer.finishPDF();
            }
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.",e);
        }
    }

    public static File createCollatedPdf(File htmlFile, File pdfFile, File outputDir) throws IOException {
        String htmlString = readFile(htmlFile.getAbsolutePath());
        try {
            // strip off the <html> </html> tags because we're going to add them in a different place
            htmlString = htmlString.replaceAll("<html>", "");
            htmlString = htmlString.replaceAll("</html>","");
            htmlString = htmlString + COPYRIGHT_HTML_STRING;
            // The XHTML Strict doctype is prepended only in this collated variant.
            String DTDString = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";

            String wrappedHtmlString = DTDString + "<html>" + htmlString + "</html>";

            ReportUtils2.writeReportToWindowsFile(wrappedHtmlString, "printable_index.html", outputDir);

            File htFile = new File(outputDir.getAbsolutePath(), "printable_index.html");
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocument(htFile); // load the html
            renderer.layout();
            try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                try {
                    renderer.createPDF(outputStream);
                } catch (DocumentException e) {
                    LOGGER.error("", e);
                }
                renderer.finishPDF();
            }
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.",e);
        }
        return pdfFile;
    }

    /**
     * The bytes are decoded with the platform default charset, so how non-ASCII content reads
     * depends on the JVM's settings.
     */
    static String readFile(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded);
    }

    /**
     * Caps the rows at the report schedule's maximum, so 250 rows with maxRows 100 keeps rows 0 to
     * 99. The capped result is a subList view backed by the input list, not a copy.
     */
    public static List<List<String>> enforceMaxRows(SdfConfigManager configManager, List<List<String>> rows) {
        int maxRows = configManager.getReportSchedule().getMaxRows();
        if (rows.size() > maxRows) {
            // if we have more rows than the max, cap the list
            rows = rows.subList(0, maxRows);
        }
        return rows;
    }

}
