/*
 * Runs a VSOM data refresh as a cancellable job that returns a string, either for every server or
 * for a given list of servers. call fetches a fresh query id from the VSOM service and stores it
 * in a field, and cancel hands that same id to the async service, so cancel aims at the query that
 * call started. A non-empty error string from the refresh is shown to the user in an error dialog.
 */
package com.melritix.lanet.client.ui.menu.vsom;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.vsom.VsomServer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CancellableServerRefreshTask implements Cancellable<String> {

    /**
     * Written by call and read by cancel; until call runs it still holds the value set in the
     * constructor.
     */
    private String queryId;
    private ClientServices clientServices;
    private List<VsomServer> servers;

    public CancellableServerRefreshTask(ClientServices clientServices) {
        this.clientServices = clientServices;
        queryId = "";
        servers = new ArrayList<VsomServer>();
    }

    /**
     * The given list is kept as is, not copied; an empty list makes call refresh all servers, the
     * same as the one-argument constructor.
     */
    public CancellableServerRefreshTask(ClientServices clientServices, List<VsomServer> servers) {
        this.clientServices = clientServices;
        queryId = "";
        this.servers = servers;
    }

    @Override
    public String call() throws Exception {
        queryId = clientServices.getVsomService().getQueryId();

        if (servers.isEmpty()) {
            String errorData = clientServices.getVsomService().refreshData(queryId);

            if (!errorData.isEmpty()) {
                // invokeLater builds the dialog on the Swing event thread whatever thread call
                // runs on, and call goes on without waiting for the user to close it.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, errorData, "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });

            }
        } else {
            String errorData = clientServices.getVsomService().refreshData(servers, queryId);

            if (!errorData.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, errorData, "Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });

            }
        }

        // The result is the same whether or not an error came back; errors reach the user only
        // through the dialog.
        return "Success";
    }

    @Override
    public void cancel() {
        clientServices.getVsomServiceAsync().cancelRefresh(queryId, null);
    }

}
