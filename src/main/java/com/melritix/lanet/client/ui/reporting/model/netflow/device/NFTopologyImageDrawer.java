/*
 * Renders a netflow device topology for one flow segment batch into an image file without showing
 * it on screen. writeTopologyImage queues the work on the Swing event thread and returns at once.
 * The queued task builds a playback topology controller and feeds it a segment event made from the
 * two interface maps and the batch. It then sizes and lays out the topology component, renders it
 * and writes a PNG to outputPath joined with fileName. The isGenerating flag is cleared when the
 * queued task ends, so callers can poll it after calling writeTopologyImage.
 */
package com.melritix.lanet.client.ui.reporting.model.netflow.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowPlaybackTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.util.TopologyImageUtil;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.PlaybackDeviceTopologyController;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.reporting.ui.ReportUtils;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTopologyImageDrawer {

    private final ClientServices services;
    private final Layout<Object, Object> topologyLayout;
    private final File outputPath;
    private final String fileName;
    /**
     * Starts true, so a poll made after writeTopologyImage but before the queued task runs already
     * reports work in progress. It is volatile because the event thread writes it while the
     * polling thread reads it.
     */
    private volatile boolean isGenerating = true;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Unlike the other arguments, topologyLayout may be null; whether it is null decides the flag
     * passed when the controller is created.
     */
    public NFTopologyImageDrawer(ClientServices services, Layout<Object,Object> topologyLayout, File outputPath, String fileName) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(outputPath);
        ValidationUtils.checkNull(fileName);
        this.services = services;
        this.topologyLayout = topologyLayout;
        this.outputPath = outputPath;
        this.fileName = fileName;
    }

    public void writeTopologyImage(final NFController netflowController, final InterfaceInfoMap infoMap,
                                   final InterfaceInfoMap selectedInterfaceInfoMap, final FlowSegmentBatch segmentBatch,
                                   final Transformer<Object,Object> transformer) {
        // The path is built by joining strings with the report file separator, so outputPath "/r"
        // and fileName "t.png" give "/r", the separator, then "t.png".
        final File imageFile = new File(outputPath + ReportUtils.getFileSeparator() + fileName);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                isGenerating = true;
                try {
                    PlaybackDeviceTopologyController controller;
                    // The two branches differ only in the boolean passed: false when a layout was
                    // supplied, true when topologyLayout is null.
                    if(topologyLayout != null ){
                        controller = PlaybackDeviceTopologyController.newInstance(netflowController.getDeviceSerial(),
                                netflowController, false, services);
                    }
                    else{
                        controller = PlaybackDeviceTopologyController.newInstance(netflowController.getDeviceSerial(),
                                netflowController, true, services);
                    }



                    try {
                        // The event source is the anonymous Runnable, not this drawer, and each
                        // call gets a fresh random UUID.
                        NetflowPlaybackTopologySegmentEvent event = new NetflowPlaybackTopologySegmentEvent(this, UUID.randomUUID(), infoMap, selectedInterfaceInfoMap, segmentBatch);
                        controller.update(event);

                        final NetflowTopology topology = controller.getTopology();
                        // The component has no window, so it gets a fixed 1000 by 800 size and
                        // addNotify makes it displayable; without that, validate would not lay it
                        // out. The matching removeNotify runs in the finally block below.
                        topology.setSize(1000,800);
                        topology.addNotify();
                        try {
                            topology.validate();

                            // This buffer is sized from the component after validation and is only
                            // the target of the two renders below; the file is written by a
                            // separate call.
                            final BufferedImage image = new BufferedImage(topology.getWidth(), topology.getHeight(), BufferedImage.TYPE_INT_RGB);

                            // Render the component twice.
                            for (int i = 0; i < 2; i++) {
                                TopologyImageUtil.renderComponentToImage(topology, image);
                            }

                            topology.fitToView();
                            TopologyImageUtil.writePngImageNonEdt(topology, imageFile);
                        } finally {
                            topology.removeNotify();
                        }
                    } finally {
                        // Shuts the controller down even when building, rendering or writing the
                        // image throws.
                        controller.shutdown();
                    }
                } catch (ServiceUnavailableException e) {
                    LOGGER.error("Could not write topology image " + imageFile, e);
                } finally {
                    isGenerating = false;
                }

            }
        });
    }

    public boolean isGenerating(){
        return this.isGenerating;
    }

}
