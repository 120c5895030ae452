/*
 * Exports the routing table rows of the report shown in a ReportFrame to a comma-separated text
 * file that the user chooses. actionPerformed checks that a report is showing and has rows, asks
 * for a destination through ClientDialogs, then writes the text built by generateReportCSV. Empty
 * data and write failures are reported with message dialogs rather than thrown.
 */
package com.melritix.lanet.client.ui.routing.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.reporting.ReportFrame;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports routing table data to CSV file.
 */
public class RoutingExportReportAction extends ReportAction
{
    private static final Logger LOGGER = LogManager.getLogger ( );

    /**
     * Constructs RoutingExportReportAction instance.
     * 
     * @param services
     *            the service instances for accessing backend service
     * @param reportFrame
     *            the reportFrame instance to update (never null)
     */
    public RoutingExportReportAction(final ClientServices services, final ReportFrame reportFrame)
    {
        super ( services, reportFrame );
        // Swing shows Action.NAME as the label of any button or menu item bound to this action,
        // and SHORT_DESCRIPTION as its tooltip.
        this.putValue ( Action.NAME, "Export to CSV" );
        this.putValue ( Action.SHORT_DESCRIPTION, "Export current report data to CSV" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // prompt for file destination
        if ( getReportFrame ( ).isShowingReport ( ) )
        {
            // The frame is cast to JFrame for the dialogs and to Window for the file prompt, so
            // the ReportFrame passed in must be both at runtime or a ClassCastException follows.
            final ReportPrintBean reportBean = getReportFrame ( ).getPrintReport ( );

            if ( reportBean == null )
            {
                // prompt user that there is no data to report
                JOptionPane.showMessageDialog ( ( JFrame ) getReportFrame ( ), "No data has been generated for report." );

                return;
            }

            // Only the routing table rows are checked for emptiness here; the headers are read
            // later in generateReportCSV.
            final List<List<String>> data = reportBean.getRoutingTableRows ( );

            if ( data.size ( ) == 0 )
            {
                // prompt user that there is no data to report
                JOptionPane.showMessageDialog ( ( JFrame ) getReportFrame ( ), "No data has been generated for report." );
            }
            else
            {
                // A null return means no file was chosen, and the action then ends without a
                // message.
                final File file = ClientDialogs.promptExportRoutingReportData ( super.getServices ( ).getClientPreferences ( ), ( Window ) getReportFrame ( ) );

                if ( file != null )
                {
                    // export to CSV
                    try ( final FileWriter writer = new FileWriter ( file ) )
                    {
                        // Opening the FileWriter creates or truncates the file before the CSV text
                        // is built, and try-with-resources closes it on every path out of the
                        // block.
                        writer.write ( generateReportCSV ( reportBean ) );
                    }
                    catch ( final IOException e1 )
                    {
                        LOGGER.error ( e1.getMessage ( ), e1 );
                        JOptionPane.showMessageDialog ( ( JFrame ) getReportFrame ( ), "Failed to export report data." );
                    }
                    catch ( final Exception e1 )
                    {
                        // Any other exception raised while building the text gets the same log
                        // entry and dialog, so nothing propagates out of the event handler.
                        LOGGER.error ( e1.getMessage ( ), e1 );
                        JOptionPane.showMessageDialog ( ( JFrame ) getReportFrame ( ), "Failed to export report data." );
                    }
                }
            }
        }
    }

    /**
     * Generates CSV string for Routing Table Report.
     * 
     * @param reportBean
     *            bean containing report data
     * @return string containing CSV data
     * @throws Exception
     *             if error generating string
     */
    private String generateReportCSV(final ReportPrintBean reportBean) throws Exception
    {
        // Builds the whole CSV in memory: one header line from getTableHeaders, then one line per
        // row from getRoutingTableRows, each ended by the platform line separator that %n
        // produces.
        final CharArrayWriter out = new CharArrayWriter ( );

        // header
        boolean firstColumn = true;

        for ( final String header : reportBean.getTableHeaders ( ) )
        {
            // The flag keeps a comma from preceding the first value, so headers Destination, Mask
            // and Next Hop become "Destination,Mask,Next Hop".
            if ( firstColumn )
            {
                out.write ( header );
                firstColumn = false;
            }
            else
            {
                out.write ( "," + header );
            }
        }

        out.write ( String.format ( "%n" ) );

        for ( final List<String> row : reportBean.getRoutingTableRows ( ) )
        {
            // Reset for each row so every line starts without a leading comma; a row with no cells
            // yields an empty line.
            firstColumn = true;

            for ( final String cell : row )
            {
                if ( firstColumn )
                {
                    out.write ( cell );
                    firstColumn = false;
                }
                else
                {
                    out.write ( "," + cell );
                }
            }

            out.write ( String.format ( "%n" ) );
        }

        out.close ( );

        return new String ( out.toCharArray ( ) );
    }
}
